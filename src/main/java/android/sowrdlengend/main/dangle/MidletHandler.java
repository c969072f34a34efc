/*
 * Runs UI actions for numeric codes posted from other code, such as 3 from the back key and 10 and
 * 11 from GameThread's resize phases. This way dialogs, toasts and surface resizing happen on this
 * handler's Looper thread rather than on the game thread. Codes 1 to 12 each have one case, and
 * any other code is ignored. The dialogs for codes 3, 8, 9 and 12 get their button actions from
 * small listener classes that are given this handler.
 */
package android.sowrdlengend.main.dangle;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import app.table.GameConfig;
import engine.GeneralUtils;
import engine.ObjectList;

final class MidletHandler extends Handler {
    final Midlet midlet;

    MidletHandler(Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1: {
                TextInputDialog.showBuilder();
                break;
            }
            case 2: {
                Midlet.gameManager.processPending();
                break;
            }
            case 3: {
                // The exit prompt is suppressed while a loading screen is active, so back does
                // nothing then.
                if (LoadingScreen.loadingActive == 0) {
                    GeneralUtils.logIfEnabled(4, "menu back退出按键-准备呼出菜单");
                    AlertDialog.Builder alert = new AlertDialog.Builder(Midlet.instance);
                    alert.setTitle("注意");
                    alert.setMessage("是否退出游戏?");
                    alert.setPositiveButton("确定", new ExitConfirmListener(this));
                    // A null negative listener only closes the dialog, leaving the game running.
                    alert.setNegativeButton("取消", null);
                    GeneralUtils.logIfEnabled(4, "menu back退出按键-准备呼出菜单 show");
                    alert.show();
                    break;
                }
                break;
            }
            case 4: {
                // For this code msg.obj must be an ObjectList, or the cast throws.
                Midlet.gameManager.showObject((ObjectList) msg.obj);
                break;
            }
            case 5: {
                this.midlet.showWaitDialog();
                break;
            }
            case 6: {
                this.midlet.dismissWaitDialog();
                break;
            }
            case 7: {
                String str = (String) msg.obj;
                // msg.obj carries the text; duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(Midlet.instance, str, 0).show();
                break;
            }
            case 10: {
                // In screen mode 1 the surface buffer is halved, so an 800x480 map renders at
                // 400x240 and the view scales it up; code 11 restores full size.
                if (GameView.screenMode == 1) {
                    GameView.holder.setFixedSize(GameConfig.mapX / 2, GameConfig.mapY / 2);
                    break;
                }
                break;
            }
            case 11: {
                if (GameView.screenMode == 1) {
                    GameView.holder.setFixedSize(GameConfig.mapX, GameConfig.mapY);
                    break;
                }
                break;
            }
            case 8: {
                AlertDialog.Builder builder = new AlertDialog.Builder(Midlet.instance);
                builder.setTitle("注意");
                builder.setMessage("由于重复登录被强行踢下线?");
                // Only a positive button is set, and it closes the game.
                builder.setPositiveButton("确定", new ForcedLogoutExitListener(this));
                GeneralUtils.logIfEnabled(4, "menu back退出按键-准备呼出菜单 show");
                builder.show();
                break;
            }
            case 9: {
                AlertDialog.Builder builder = new AlertDialog.Builder(Midlet.instance);
                builder.setTitle("注意");
                builder.setMessage("游戏版本已经更新，需要更新游戏包，推荐使用WIFI，是否同意更新?");
                // Accepting starts the package download through the midlet; cancel leaves the
                // current version running.
                builder.setPositiveButton("确定", new ConfirmActionListener(this));
                builder.setNegativeButton("取消", null);
                builder.show();
                break;
            }
            case 12: {
                AlertDialog.Builder builder = new AlertDialog.Builder(Midlet.instance);
                builder.setTitle("注意");
                builder.setMessage("游戏数据异常即将退出游戏?");
                builder.setPositiveButton("确定", new ExitGameListener(this));
                builder.show();
                break;
            }
        }
    }
}
