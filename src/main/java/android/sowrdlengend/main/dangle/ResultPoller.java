/*
 * A background loop that, every 40 ms, checks whether a result poll was requested. If so, it
 * writes 101 or 100 into the top notifier of type 17. The loop never exits.
 */
package android.sowrdlengend.main.dangle;

public final class ResultPoller extends Thread
{
  public volatile int pending = 0;

  public final void run() {
    while (true)
    {
      if (this.pending == 1)
      {
        // The flag is cleared before polling, so a request set during the poll is picked up on the
        // next pass.
        this.pending = 0;
        int connected = AggroManager.gameChannel.pollResult();
        Notifier notifier = Notifier.currentTop();
        if ((notifier != null) && (notifier.type == 17))
        {
          if (connected == 1)
            notifier.result = 101;
          else
            notifier.result = 100;
        }
      }
      try
      {
        sleep(40L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
}
