/*
 * Runs external programs and returns what they print as a String. Every execCommand overload
 * starts a process, reads its standard output in 1024-byte chunks until end of stream, and returns
 * null if nothing was printed. On any exception it prints the stack trace rather than throwing and
 * returns what it had read. The ProcessBuilder overloads merge stderr into the output and can set
 * a working directory, while the Runtime.exec overloads read stdout only. execAdbShell feeds one
 * command plus exit to a started shell and keeps the output only on a zero exit status.
 */
package com.veltanor.utils.storage;

import com.veltanor.utils.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ShellExecutor {
	private final static String TAG= ShellExecutor.class.getSimpleName();
	
	public static String execCommand(String[] cmds,String dir) throws IOException {
		String output=null;
		try {
			// Each array element is passed as one argument, so no shell splitting or quoting is
			// applied.
			ProcessBuilder pb = new ProcessBuilder(cmds);
			if (dir != null)
				pb.directory(new File(dir));
			// Merging stderr is what lets callers see error text such as "No such file or
			// directory" from cat.
			pb.redirectErrorStream(true);
			Process result = pb.start();
			InputStream inputstream = result.getInputStream();
		    byte[] buffer = new byte[1024];
		    int n;
		    while((n = inputstream.read(buffer))!=-1){
		    	output = (output == null ? "" : output) + new String(buffer, 0, n);
		    }
		    inputstream.close();
	    }catch (Exception ex ) {ex.printStackTrace();}
	    return output;
	}

	public static String execCommand(String str,String dir) throws IOException{
		String output = null;
		try {
			// The whole string is the program name; spaces in it are not split into arguments.
			ProcessBuilder pb = new ProcessBuilder(str);
			if (dir != null)
				pb.directory(new File(dir));
			pb.redirectErrorStream(true);
			Process result = pb.start();
			InputStream inputstream = result.getInputStream();
		    byte[] buffer = new byte[1024];
		    int n;
		    while((n = inputstream.read(buffer))!=-1) {
		    	output = (output == null ? "" : output) + new String(buffer, 0, n);
		    }
		    inputstream.close();
		}catch (Exception ex ) {ex.printStackTrace();}
		return output;
	}
	
	public static String execCommand(String program, String argument, String dir) throws IOException{
		String output = null;
		try {
			// Exactly one argument is passed; SdcardManager uses this form for cat, ls and
			// getprop.
			ProcessBuilder pb = new ProcessBuilder(program, argument);
			if (dir != null)
				pb.directory(new File(dir));
			pb.redirectErrorStream(true);
			Process result = pb.start();
			InputStream inputstream = result.getInputStream();
		    byte[] buffer = new byte[1024];
		    int n;
		    while((n = inputstream.read(buffer))!=-1) {
		    	output = (output == null ? "" : output) + new String(buffer, 0, n);
		    }
		    inputstream.close();
		}catch (Exception ex ) {ex.printStackTrace();}
		return output;
	}
	
	public static String execCommand(String str) throws IOException {
		String output = null;
		try{
			Runtime runtime = Runtime.getRuntime();
			// Runtime.exec splits the string on whitespace without quoting, and stderr is not
			// read, so error messages are not part of the result.
			Process result = runtime.exec(str);
			InputStream inputstream = result.getInputStream();
		    byte[] buffer = new byte[1024];
		    int n;
		    while((n = inputstream.read(buffer))!=-1){
		    	output = (output == null ? "" : output) + new String(buffer, 0, n);
		    }
		    inputstream.close();
        }catch (Exception ex ){ ex.printStackTrace(); }
		return output;
	}

	/**
	 * envp is the environment, as "name=value" entries, not the command's arguments.
	 */
	public static String execCommand(String str, String[] envp, String dir) throws IOException {
		String output = null;
		try{
			Runtime runtime = Runtime.getRuntime();
			Process result;
			// A null envp keeps the current environment; with a null dir the process uses the
			// current working directory.
			if (dir != null)
				result = runtime.exec(str, envp, new File(dir));
			else
				result = runtime.exec(str, envp);
			InputStream inputstream = result.getInputStream();
		    byte[] buffer = new byte[1024];
		    int n;
		    while((n = inputstream.read(buffer))!=-1){
		    	output = (output == null ? "" : output) + new String(buffer, 0, n);
		    }
		    inputstream.close();
        }catch (Exception ex ){ ex.printStackTrace(); }
		return output;
    }
	
	public static String execAdbShell(String cmd,String wrCmd)throws Exception{
		Logger.info(TAG,"adbshellexecute cmd wrCmd ="+cmd +wrCmd);
		String output=null;
		InputStream is=null;
	    Process result=null;
		DataOutputStream os=null;
		try {
			result = Runtime.getRuntime().exec(cmd);
			os = new DataOutputStream(result.getOutputStream());
			// Writing exit after the command makes the shell end, which closes stdout so the read
			// loop below reaches end of stream.
			os.writeBytes(wrCmd+"\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			// stdout is read before waitFor, so a shell that prints more than a pipe holds can end
			is = result.getInputStream();
			byte[] buffer = new byte[1024];
			int n;
			while((n = is.read(buffer))!=-1){
				output = (output == null ? "" : output) + new String(buffer, 0, n);
			}
			// A non-zero exit status discards whatever was read, so null means failure or no
			// output.
			int status = result.waitFor();
			if (status != 0){
				output = null;
			}
		}catch (Exception ex ){
			// Exceptions are logged, not thrown; output read before the failure is still returned.
			Logger.info(TAG,"adbshellexecute ex ="+ex.getMessage());
		}finally{
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return output;
	}
	
}
