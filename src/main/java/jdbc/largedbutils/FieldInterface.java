/*
 * Methods to name a field, set its type and print its definition.
 */
package jdbc.largedbutils;

	public interface FieldInterface {
		public String getFieldName();
		
		public void setType(String sType, String lobArea);
		
		public int writeField(String nextTableName, int order);
	}
