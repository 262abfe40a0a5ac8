// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// there is no vibra motor here, so starting it prints one line with its duration.
package com.nokia.mid.ui;

public class DeviceControl
{
   public static void startVibra( int frequency, long duration )
   {
      System.out.println( "vibra: " + duration + " ms" );
   }
}
