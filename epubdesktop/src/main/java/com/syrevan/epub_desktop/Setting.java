/*
 * Static configuration: a fixed version and debug flag, a logging tag, random port selection, and
 * deferred script preparation on the JavaFX thread.
 */
package com.syrevan.epub_desktop;

import javafx.application.Platform;

public class Setting {
	
	public static int getVersion() {
		return 630;
	}
	
	public static boolean isDebug() {
		return true;
	}

	public static void resetPorts()
	{
	}

	public static String getTag() {
		return "EPub";
	}

	public static int getRandomPort(){
		// Draws from 49152 up to 65531, so a Math.random() result of 0.5 gives 57342.
		int randomPort=49152+(int)(Math.random() * 16380.0);  
		CueEntry.log(getTag(), "randomPort " + randomPort);		
		return randomPort;		
	}

	public static void prepare(){
		
		// The thread only posts the work to the JavaFX thread, where Script.prepareScript runs and
		// any exception is printed.
		new Thread(new Runnable(){
			public void run(){
		Platform.runLater(new Runnable(){
			public void run(){
				try{				
					Script.prepareScript();			
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		}
		}).start();

				
	}

	private static int port0;

	/**
	 * Each call draws a new random port; port1 is drawn again until it differs from the last port0.
	 */
	public static int getPort0() {
		port0 = getRandomPort();
		return port0;
	}
	
	public static int getPort1() {
		// port0 is 0 until getPort0 runs, and getRandomPort never returns 0, so the first draw is
		// kept in that case.
		int port1 = getRandomPort();
		while (port1 == port0) port1 = getRandomPort();
		return port1;
	}	
}
