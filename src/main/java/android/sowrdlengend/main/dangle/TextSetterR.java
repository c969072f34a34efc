/*
 * Message listener that stores each received string in AggroManager.pwdFieldName.
 */
package android.sowrdlengend.main.dangle;

final class TextSetterR implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        AggroManager.pwdFieldName = msg;
    }
}
