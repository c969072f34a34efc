/*
 * Turns touches into game key values and sets the game up on resume. dispatchInput forwards each
 * touch to the data cache and joystick, then asks panel 40 and after it the current panel, through
 * mapKeyAction, for an action code. That code is pressed while the finger is down; a release that
 * no button took walks the hero to the tapped tile. mapKeyAction also enforces an active tutorial,
 * letting only its expected panel and element through. onResume either unpauses a running game
 * thread or, on first run, reads gameconfig.ini into shared settings, sets scaling and the
 * joystick area, and starts GameThread.
 */
package android.sowrdlengend.main.dangle;

import android.view.MotionEvent;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ImageCache;
import engine.ByteStream;
import engine.ConfigReader;
import engine.GeneralUtils;
import engine.GestureTracker;
import engine.KeyHandler;
import engine.Painter;
import engine.Rect2;
import engine.SoundPlayer;
import engine.TextFormat;
import engine.TouchPanel;

public final class InputHandler
{
  /** The key the last press gave (-120: none). */
  private static int pressedKey = -120;

  // Maps a touch on a panel to an action code; -120 means no action.
  private static int mapKeyAction(TouchPanel panel, int x, int y, int state, byte idx, int fingerIdx)
  {
    if (panel == null)
      return -120;
    // i is the panel's element index for this touch; -1 means no element was hit.
    int i = panel.handleTouch(x, y, state);
    // While a tutorial runs, only a touch whose byte argument is 0 is checked against it.
    if ((Tutorial.current != null) && (idx == 0))
    {
      if (i == -1)
      {
        panel.reset();
        return -120;
      }
      // Panels 43 and 34 skip the tutorial checks and go straight to their key mapping. Every
      // other panel must be the tutorial's panel and element, or the touch is reset and yields
      // nothing.
      if ((panel.panelId != 43) && (panel.panelId != 34))
      {
        if (Tutorial.current.tutorialId != panel.panelId)
        {
          panel.reset();
          return -120;
        }
        if (Tutorial.current.stepId != i)
        {
          panel.reset();
          return -120;
        }
        if ((panel.activeBlock != null) && (panel.isActiveBlock(i) == 1))
        {
          // On release over an active block, the tutorial ends only if the hit block is its
          // target. A press or move falls through to the key mapping.
          if (state == 4)
          {
            if (panel.hitBlockIndex(0, 0) == Tutorial.current.targetId)
            {
              Tutorial.current.disable();
              Tutorial.releaseTouch(panel.panelId);
              return -120;
            }
            panel.reset();
            return -120;
          }
        }
        else if (state == 4)
        {
          System.out.println("\u91ca\u653e\u6559\u7a0b\u89e6\u6478\u70b9:" + Tutorial.current.tutorialId + "," + i);
          Tutorial.current.disable();
          Tutorial.releaseTouch(panel.panelId);
          return -120;
        }
      }
    }
    switch (panel.panelId)
    {
    case 15:
      // Element i maps to a key only when its availableFlags entry is 1. For example, element 2
      // gives 7 and element 4 gives 0.
      if ((i >= 0) && (DangleScreen.availableFlags[i] == 1))
        switch (i)
        {
        case 0:
          return 1;
        case 1:
          return 3;
        case 2:
          return 7;
        case 3:
          return 9;
        case 4:
          return 0;
        case 5:
          return 11;
        case 6:
          return 10;
        default:
          return -120;
        }
      return -120;
    case 34:
      switch (i)
      {
      case 0:
      case 2:
        return 15;
      case 1:
        return 21;
      default:
        return -120;
      }
    case 40:
      switch (i)
      {
      case 0:
        return 15;
      case 4:
        return 18;
      case 5:
        return 16;
      case 6:
        return 12;
      case 7:
        return 14;
      default:
        return -120;
      }
    case 32:
      // the SMS order's soft keys (ServiceMenu): no screen reads them back, so a touch ends at its release
      if (state == 4)
        panel.reset();
    // Case 32 has no return, so panel 32 uses this same mapping as panel 43.
    case 43:
      switch (i)
      {
      case 0:
        return 20;
      case 1:
        return 15;
      case 2:
        return 21;
      default:
        return -120;
      }
    default:
      return -120;
    }
  }

  public static void dispatchInput(int state, int x, int y, int idx, MotionEvent motionEvent, byte flag)
  {
    // A data cache level of 0 locks all input; nothing is forwarded.
    if (GameConfig.dataCache.level == 0)
    {
      GeneralUtils.logIfEnabled(4, "\u9501\u952e\u4e2d");
      return;
    }
    // While a tutorial runs, touches from any pointer but index 0 are dropped.
    if ((idx != 0) && (Tutorial.current != null))
      return;
    // For state 16, every pointer in the event is forwarded with its own coordinates and id. For
    // other states, only the given point is forwarded.
    if (state == 16)
    {
      if (motionEvent != null)
      {
        for (int i = 0; i < motionEvent.getPointerCount(); i++)
        {
          int j = (int)motionEvent.getX(i);
          int k = (int)motionEvent.getY(i);
          int m = motionEvent.getPointerId(i);
          GameConfig.dataCache.onTouch(state, j, k, m);
          GameConfig.dataCache.joystick.onTouch(state, j, k, m);
        }
      }
    }
    else
    {
      GameConfig.dataCache.onTouch(state, x, y, idx);
      GameConfig.dataCache.joystick.onTouch(state, x, y, idx);
    }
    // State 0 is only forwarded; it never maps to a key or a walk.
    if (state == 0)
      return;
    // The channel state is read after onTouch has updated it. A state of 2 means the finger is
    // down and 4 means a release, as the press and tap checks below use them.
    int n = GameConfig.dataCache.channels[idx].state;
    int i1 = 0;
    int key = -120;
    // the joystick's own pointer is not offered to panel 40
    if (GameConfig.dataCache.joystick.pointerId != idx)
    {
      if ((key = mapKeyAction(TouchPanel.findPanel(40), x, y, GameConfig.dataCache.channels[idx].state, flag, idx)) != -120)
        i1 = 1;
    }
    // The current panel is asked only when panel 40 gave no key.
    if ((i1 == 0) && (TouchPanel.instance != null))
      key = mapKeyAction(TouchPanel.instance, x, y, n, flag, idx);
    // a touched button is pressed as its key while the finger is down (as ScriptEngine presses keys)
    if (key != -120)
    {
      GameConfig.dataCache.setMode(KeyHandler.MODE_ABC);
      if (n == 2)
        GameConfig.dataCache.setValue(key);
    }
    // a tap on the map that no button took walks the hero to that tile (not the release of a press
    // that a button took, as the SMS order's, which is gone by then, nor of TASK, SKILL or SHOP,
    // which give no key and which the HUD reads on a later frame)
    else if ((n == 4) && (pressedKey == -120) && (GameMain.gameMode == 3) && (GameMain.spriteList.size == 0) && (Tutorial.current == null)
        && ((TouchPanel.instance == null) || (TouchPanel.instance.getTouchId(4) == -1))
        && !Rect2.contains(x, y, GameConfig.dataCache.joystick.bounds) && (BattleUnit.hero != null) && (GameMap.current != null))
      PathGrid.walkTo(BattleUnit.hero, (int)(x / GameConfig.scaleX), (int)(y / GameConfig.scaleY));
    // On each press the key (or -120) is stored, so that on release a press already taken by a
    // button does not also walk the hero.
    if (n == 2)
      pressedKey = key;
  }

  public static void onResume(GameView paramNXMain)
  {
    GeneralUtils.logIfEnabled(4, "NXMain Resume");
    // Only a resume after a pause does anything; a repeat call returns at once.
    if (Midlet.paused == 0)
      return;
    Midlet.paused = 0;
    if (paramNXMain.gameThread != null)
    {
      // A paused thread is restarted with sound groups 0 and 3, and screen 43 opens if
      // loginCounter is positive. This path returns before gameManager.resume.
      if (paramNXMain.gameThread.paused)
      {
        GeneralUtils.logIfEnabled(4, "NXMain Resume-2");
        paramNXMain.gameThread.paused = false;
        SoundPlayer.resumeGroup(0);
        SoundPlayer.resumeGroup(3);
        GameConfig.dataCache.setMode(KeyHandler.MODE_ABC);
        if (AggroManager.loginCounter > 0)
          DangleScreen.create(43, null, 0);
        return;
      }
      GeneralUtils.logIfEnabled(4, "NXMain Resume-3");
    }
    else
    {
      GeneralUtils.logIfEnabled(4, "NXMain Resume-1");
      // The display width and height are stored in GameConfig.frameCounter and lastFrameTime,
      // which later serve as the screen size for scaling and the joystick.
      int i = Midlet.instance.getWindowManager().getDefaultDisplay().getWidth();
      int j = Midlet.instance.getWindowManager().getDefaultDisplay().getHeight();
      ByteStream.loadKeys();
      Painter.initFont(0);
      GameConfig.frameCounter = i;
      GameConfig.lastFrameTime = j;
      GameConfig.frameCounter = i;
      GameConfig.lastFrameTime = j;
      ImageCache.resolution = "800x480/";
      ImageCache.applyResolutionPrefix();
      String str1 = ImageCache.cfgDir + "gameconfig.ini";
      ConfigReader localConfigReader = new ConfigReader();
      localConfigReader.load(str1);
      AggroManager.accountName = localConfigReader.getString("ServerAddress");
      // Each address must be host:port; without a colon, index 1 throws.
      String[] arrayOfString = TextFormat.split(AggroManager.accountName, ":");
      AggroManager.serverHost = arrayOfString[0];
      AggroManager.serverPort = Integer.parseInt(arrayOfString[1]);
      arrayOfString = TextFormat.split(localConfigReader.getString("UpdateAddress"), ":");
      AggroManager.updateHost = arrayOfString[0];
      AggroManager.updatePort = Integer.parseInt(arrayOfString[1]);
      AggroManager.payPort = localConfigReader.getInt("PayPort");
      DorrevikSdk.serverUrl = localConfigReader.getString("CrashReportUrl");
      GameMap.tileSize = (byte)localConfigReader.getInt("TitleSize");
      // cellSize is half the tile size; a TitleSize of 32 gives cells of 16.
      GameMap.cellSize = (byte)(GameMap.tileSize / 2);
      ImageCache.pivotOffset = GameMap.tileSize;
      TileSize.tileHeight = GameMap.tileSize;
      TileSize.tileWidth = GameMap.tileSize;
      Painter.textSize = (byte)localConfigReader.getInt("FontSize");
      Painter.unusedCount = (byte)localConfigReader.getInt("BitmapFontSize");
      DangleScreen.flagA = (byte)localConfigReader.getInt("CMD_LEFT_OK");
      DangleScreen.flagB = (byte)localConfigReader.getInt("MENU_LEFT");
      KeyHandler.leftHanded = DangleScreen.flagA;
      KeyHandler.loadKeyBindings(localConfigReader);
      // Bit 2 marks keyboard input and bit 4 marks touch input.
      GameConfig.level = 0;
      if (localConfigReader.getInt("isKeyboard") == 1)
        GameConfig.level |= 2;
      if (localConfigReader.getInt("isTouch") == 1)
        GameConfig.level |= 4;
      int k = localConfigReader.getInt("Width");
      int m = localConfigReader.getInt("Height");
      GameView.logVisible = (byte) localConfigReader.getInt("Run_Mode_Log");
      // DEBUG_LEVEL1 to 11 set bits 2 through 2048 in n. DEBUG_PRINT and DEBUG_WRITE set bits 1
      // and 2 in i1. Both are applied by setLogLevel below.
      int n = 0;
      if (localConfigReader.getInt("DEBUG_LEVEL1") == 1)
        n |= 2;
      if (localConfigReader.getInt("DEBUG_LEVEL2") == 1)
        n |= 4;
      if (localConfigReader.getInt("DEBUG_LEVEL3") == 1)
        n |= 8;
      if (localConfigReader.getInt("DEBUG_LEVEL4") == 1)
        n |= 16;
      if (localConfigReader.getInt("DEBUG_LEVEL5") == 1)
        n |= 32;
      if (localConfigReader.getInt("DEBUG_LEVEL6") == 1)
        n |= 64;
      if (localConfigReader.getInt("DEBUG_LEVEL7") == 1)
        n |= 128;
      if (localConfigReader.getInt("DEBUG_LEVEL8") == 1)
        n |= 256;
      if (localConfigReader.getInt("DEBUG_LEVEL9") == 1)
        n |= 512;
      if (localConfigReader.getInt("DEBUG_LEVEL10") == 1)
        n |= 1024;
      if (localConfigReader.getInt("DEBUG_LEVEL11") == 1)
        n |= 2048;
      int i1 = 0;
      if (localConfigReader.getInt("DEBUG_PRINT") == 1)
        i1 |= 1;
      if (localConfigReader.getInt("DEBUG_WRITE") == 1)
        i1 |= 2;
      GeneralUtils.initColorTable();
      GameConfig.dataCache.init();
      GameView.screenMode = 1;
      // The drawing surface is fixed at the configured size. Scale is display size over that size:
      // a 1280x720 display with 800x480 gives 1.6 and 1.5.
      GameView.holder.setFixedSize(k, m);
      GameConfig.scaleX = (float)GameConfig.frameCounter / k;
      GameConfig.scaleY = (float)GameConfig.lastFrameTime / m;
      GameConfig.dataCache.joystick.scaleX = GameConfig.scaleX;
      GameConfig.dataCache.joystick.scaleY = GameConfig.scaleY;
      TouchPanel.scaleX = GameConfig.scaleX;
      TouchPanel.scaleY = GameConfig.scaleY;
      GestureTracker.scaleX = GameConfig.scaleX;
      GestureTracker.scaleY = GameConfig.scaleY;
      GameConfig.setMapSize(k, m);
      GameConfig.updateNetLevel();
      int i2 = GameConfig.lastFrameTime / 2;
      int i3 = GameConfig.frameCounter / 4;
      int i4 = GameConfig.lastFrameTime / 2 - 10;
      // The joystick area is set in display pixels: x 10, top at half height, a quarter of the
      // width wide, and half the height less 10 tall. For 1280x720 that is (10, 360, 320, 350).
      GameConfig.dataCache.joystick.setBounds(10, i2, i3, i4);
      Painter.setClipBounds(GameConfig.viewport.left, GameConfig.viewport.top, GameConfig.viewport.width, GameConfig.viewport.height);
      GeneralUtils.setLogLevel(n, i1);
      localConfigReader.clear();
      Painter.initFont(0);
      // The thread starts only after every shared setting above is in place.
      paramNXMain.gameThread = new GameThread(paramNXMain);
      paramNXMain.gameThread.start();
    }
    Midlet.gameManager.resume();
    System.out.println("外部事件结束");
  }
}
