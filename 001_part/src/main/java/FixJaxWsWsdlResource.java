import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This java class is used for applying the jax-ws patch for resolving the WSDL URL.
 * This replaces the jax-ws generated service class file with a class replica with the
 * change in the logic for building the WSDL URL. 
 */
public class FixJaxWsWsdlResource {

	private static final String GETRESOURCE = "SmsService.class.getResource(\".\");";
	private static final String RES_PART = "\".\"";
	private static final String REPLACE_STRING = "SmsService.class.getSimpleName() + \".class\"";

	
	/**
	 * This method is used for replacing the generated service class file getResource
	 * code with the getSimpleName code for building WSDL URL 
	 * 
	 * @param classFile path of the generated service java file
	 */
	private static void fixResourceLocation(String classFile) {
		
		File file = null;
		File tmpFile = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		boolean renameTmpFile = false;
		
		try {
			file = new File(classFile);
			if (!file.exists()) {
				System.out.println("SmsService file not found : "+classFile);
				return;
			}
			String tmpFileStr = classFile+".tmp";
			tmpFile = new File(tmpFileStr);
			// A temporary file left by an earlier run must go, or createNewFile would return false
			// and nothing would be written.
			if (tmpFile.exists())
			{
				boolean success = tmpFile.delete();
				if (!success)
				{
					System.out.println("Unable to delete temporary file : "+tmpFileStr);
					return;
				}
			}
			
			// If any of these three calls fails, nothing is copied and the original stays
			// unchanged.
			if (tmpFile.createNewFile() && 
				    tmpFile.setReadable(true) && tmpFile.setWritable(true)) {
				reader = new BufferedReader(new FileReader(file));
				writer = new BufferedWriter(new FileWriter(tmpFile));
				String line = null;
				do {
					line = reader.readLine();
					if (line != null)
					{
						// Only lines holding the whole getResource(".") statement change, and
						// every "." literal on such a line is replaced, e.g. getResource(".")
						// becomes getResource(SmsService.class.getSimpleName() + ".class").
						if (line.contains(GETRESOURCE)) {
							line = line.replace(RES_PART,REPLACE_STRING);
						}
						writer.write(line);
						// Lines are rewritten with the platform line separator.
						writer.newLine();
					}
				}
				while(line!=null);
				// Reached only after every line was copied; any exception leaves the original in
				// place.
				renameTmpFile = true;
			}
		} catch (IOException e) {
			System.out.println("Error reading SmsService file : "+classFile);
		} catch (Exception e) {
			System.out.println("Error reading SmsService file : "+classFile);
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (writer != null) {
					writer.flush();
					writer.close();
				}
				// Replace the original file only once the temporary copy was fully written
				if (renameTmpFile)
				{
					file.delete();
					tmpFile.renameTo(file);
				}
			} catch (IOException e) {
				
			}
		}
	}
	/**
	 * Entry point; expects the path of the service java file as the only argument.
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Exactly one argument is accepted.
		if (args == null || args.length == 0 || args.length != 1) {
			System.out.println("Usage: java FixJaxWsWsdlResource.class path/to/SmsService.java.\n" + 
					"   Fully Qualified Service class java file path required");
			return;
		}
		
		fixResourceLocation(args[0]);
		
	}
}
