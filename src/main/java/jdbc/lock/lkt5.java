/*
 * Runs two QueryThread clients at once against each of six tables in turn and prints how many rows
 * each client reports. Both threads share one logWriter.
 */
package jdbc.lock;

//
// Runs two client threads against each table
//
public class lkt5
{
	public void execute()
	{
		logWriter lw= new logWriter("lkt5log.txt");
		String[] tableNames= {"T1", "T2", "T3", "T4", "T5", "T6"};
		
		// The bound of 6 matches tableNames. The index i is passed to both threads and used here
		// to name the table in the output.
		for(int i=0; i < 6; i++)
		{
			QueryThread thread1= new QueryThread(i,lw, 1);
			QueryThread thread2= new QueryThread(i,lw, 2);
			
			thread1.start();
			thread2.start();
			
			// Polls every 100 ms until thread 1 ends, then does the same for thread 2, so rowCount
			// is read only after both have finished.
			while (thread1.isAlive()) 
			{
				try 
				{
					Thread.sleep(100);
				}
				catch (Exception e)	{}
			}
			
			while (thread2.isAlive()) 
			{
				try 
				{
					Thread.sleep(100);
				}
				catch (Exception e)	{}
			}
			
			System.out.println("Client 1 retrieved " + thread1.rowCount + " rows from table " + tableNames[i]);
			System.out.println("Client 2 retrieved " + thread2.rowCount + " rows from table " + tableNames[i]);
		}
		
		lw.close();
	}

	public static void main(String[] args)
	{
		lkt5 l_lkt5= new lkt5();
		l_lkt5.execute();
	}

}
