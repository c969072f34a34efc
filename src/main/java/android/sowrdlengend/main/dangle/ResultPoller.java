package android.sowrdlengend.main.dangle;

public final class ResultPoller extends Thread
{
  public volatile int pending = 0;

  public final void run() {
    while (true)
    {
      if (this.pending == 1)
      {
        this.pending = 0;
        int i = AggroManager.gameChannel.pollResult();
        Notifier localNotifier = Notifier.currentTop();
        if ((localNotifier != null) && (localNotifier.type == 17))
        {
          if (i == 1)
            localNotifier.result = 101;
          else
            localNotifier.result = 100;
        }
      }
      try
      {
        sleep(40L);
      }
      catch (InterruptedException localInterruptedException)
      {
        localInterruptedException.printStackTrace();
      }
    }
  }
}
