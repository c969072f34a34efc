package android.sowrdlengend.main.dangle;

public final class ResultPoller extends Thread
{
  public int pending = 0;

  public final void run() {
    while (true)
    {
      if (this.pending == 1)
      {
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
      this.pending = 0;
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
