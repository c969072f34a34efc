package android.sowrdlengend.main.dangle;

/**
 * Each message overwrites GameScreen.footerText, so the last one received wins.
 */
final class StringSetterEf implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        GameScreen.footerText = msg;
    }
}
