package jdbc.hydra;

/**
This class uses the current time to implement a simple alarm clock that wakes
up at a certain time before returning.
*/
public class AlarmClock
{
	/**
	Causes the thread to sleep for a specificed number of milliseconds.
	If an InterruptException occurs prior to the time elapsing, sleep
	restarts for the time remaining.
	@param sleepTime	Number of milliseconds to sleep
	*/
	public void sleepRelative(long sleepTime)
	{
		// Elapsed time is measured from startTime, which moves up to each interrupt once the time
		// already slept has been deducted from sleepTime.
		long	currentTime;
		long	oldCurrentTime;
		long	startTime;
		
		startTime = System.currentTimeMillis();
		currentTime = 0;
		oldCurrentTime = 0;
		
		// A zero or negative sleepTime returns at once, so sleepAbsolute with a wake time already
		// past does not sleep.
		if (sleepTime > 0)
		{
			currentTime = System.currentTimeMillis();
		
			while (currentTime - startTime < sleepTime)
			{
				try
				{
					Thread.sleep (sleepTime);
					currentTime = System.currentTimeMillis();
				}
				catch (InterruptedException ie)
				{
					// Deduct the time already slept before sleeping again
					oldCurrentTime = currentTime;
					currentTime = System.currentTimeMillis();
					sleepTime = sleepTime - (currentTime - oldCurrentTime);
					startTime = currentTime;
				}
			}
		}
	}
	/**
	Causes the thread to sleep until the given wall-clock time in milliseconds.
	@param wakeTime		Time at which to wake up
	**/
	public void sleepAbsolute (long wakeTime)
	{
		long currentTime;
		long sleepTime;
		
		currentTime = System.currentTimeMillis();
		// For a wake time 10000 ms ahead of now, sleepTime is 10000. A past wake time gives a
		// negative value.
		sleepTime = wakeTime - currentTime;
		
		this.sleepRelative (sleepTime);
	}
}
