/*
 * Message listener that stores each received string in AggroManager.idFieldName.
 */
package android.sowrdlengend.main.dangle;

final class TextSetterQ implements MessageListener
{
    @Override
    public final void onMessage(String msg)
    {
        AggroManager.idFieldName = msg;
    }
}
