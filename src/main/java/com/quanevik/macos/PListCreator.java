/*
 * Builds the text of a launchd XML property list by appending fixed lines to a buffer, passing
 * every caller-supplied value through escape. OnDemand, RunAtLoad and a false Disabled are always
 * written. KeepAlive follows the flag, and WorkingDirectory and LimitLoadToSessionType appear only
 * when they are non-null.
 */
package com.quanevik.macos;

public class PListCreator {
	
	public static String getPList(String uniqueLabel, String programName, String[] arguments, boolean keepAlive, String workingDir, String[] limitToSessionType)
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\" >\n");
		buffer.append("<plist version=\"1.0\">\n");
		buffer.append("<dict>\n");
		buffer.append("	<key>Label</key>\n");
		buffer.append("	<string>"+escape(uniqueLabel)+"</string>\n");
		buffer.append("	<key>ProgramArguments</key>\n");
		buffer.append("	<array>\n");

			// The program name, when non-null, comes first, followed by each argument in order.
			// When both are null, the ProgramArguments array is written empty.
			if (programName != null) 
			{
				buffer.append("		<string>"+escape(programName)+"</string>\n");
			}
		
			if (arguments != null)
			{
			for (int i=0; i < arguments.length; i++) {
				buffer.append("		<string>"+escape(arguments[i])+"</string>\n");	
			}
			}
		
		buffer.append("	</array>\n");
		buffer.append("	<key>OnDemand</key>\n");
		buffer.append("	<true/>\n");
		
		buffer.append("	<key>Disabled</key>\n");
		buffer.append("	<false/>\n");
		
		buffer.append("	<key>KeepAlive</key>\n");
		if (keepAlive)
		{
			buffer.append("	<true/>\n");
		}
		else
		{
			buffer.append("	<false/>\n");			
		}
		
		if (workingDir != null)
		{
			buffer.append("	<key>WorkingDirectory</key>\n");
			buffer.append("	<string>"+escape(workingDir)+"</string>\n");
		}
		
		if (limitToSessionType != null)
		{
			buffer.append("	<key>LimitLoadToSessionType</key>\n");
			buffer.append("	<array>\n");
			for (int i = 0; i < limitToSessionType.length; i++) {
			buffer.append("		<string>"+escape(limitToSessionType[i])+"</string>\n");
			}
			buffer.append("	</array>\n");
		}
		
		buffer.append("	<key>RunAtLoad</key>\n");
		buffer.append("	<true/>\n");
		buffer.append("</dict>\n");
		buffer.append("</plist>\n");
		return buffer.toString();
	}

	// Escapes XML special characters so values cannot break the plist structure
	private static String escape(String value)
	{
		// A null value is returned as null, which the concatenation in getPList writes as the text
		// "null". Example: "a<b&c" becomes "a&lt;b&amp;c".
		if (value == null)
		{
			return null;
		}
		// & must be replaced first; otherwise the & in the produced "&lt;" would become
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
