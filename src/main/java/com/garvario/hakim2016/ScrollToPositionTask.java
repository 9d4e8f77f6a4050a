/*
 * Scrolls the given ScrollView to horizontal 0 and to the activity's trackInfoScrollY. The offset
 * is read when the task runs, not when it is built.
 */
package com.garvario.hakim2016;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
   final ScrollView view;
   final Audio82777 audio;

   ScrollToPositionTask(Audio82777 a, ScrollView s) {
      audio = a;
      view = s;
   }

   @Override
   public final void run() {
      view.scrollTo(0, audio.trackInfoScrollY);
   }
}
