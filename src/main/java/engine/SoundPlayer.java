/*
 * Plays game sounds described by ScriptNode entries and picks a backend from the node's resolved
 * step flag. Flag 0 is looping music on a MediaPlayer tracked in loopList, flag 3 is a play-once
 * MediaPlayer tracked in oneShotList, and flag 2 is a short effect loaded into the shared
 * SoundPool. Each node caches its SoundPlayer in its script field, so play, release and the pause
 * and resume helpers all reach the same instance. The static bgmEnabled and effectEnabled flags
 * gate starting and resuming, and restoreState reapplies them to whatever is tracked.
 */
package engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.sowrdlengend.main.dangle.Midlet;

import app.table.ImageCache;

import game.data.ScriptNode;
import game.data.ScriptStep;

import java.io.IOException;
import java.io.InputStream;

public final class SoundPlayer
implements MediaPlayer.OnCompletionListener
{

	/**
	 * Allows up to 6 simultaneous streams on the music audio stream.
	 */
	public static SoundPool pool=new SoundPool(6,AudioManager.STREAM_MUSIC,100);
	public static String[] mimeTypes=new String[]{"audio/mpeg","audio/x-wav","audio/midi"};

	// Sound categories: 0 streamed music, 2 pooled effects, 3 streamed effects
	public static void pauseGroup(int category)
	{
		// Music and one-shot players are rewound and dropped from every list, so play has to start
		// them again. Pooled effects are only auto-paused and can be resumed.
		ObjectList list;
		if (category == 0) {
			list = loopList;
		} else if (category == 3) {
			list = oneShotList;
		} else {
			if (category == 2) {
				pool.autoPause();
				return;
			}
			list = null;
		}
		for (int i = 0; i < list.size; i++) {
			removeSound((SoundPlayer) list.items[i]);
		}
	}

	public static byte bgmEnabled=1;
	public static byte effectEnabled=1;
	public static byte pauseFlag=1;

	public static void restoreState() {
		// Disabled groups are paused and enabled ones resumed. On the effects side only the
		// one-shot group is resumed; pooled effects are left as they are.
		if (bgmEnabled == 0) {
			pauseAll(0);
		} else {
			resumeGroup(0);
		}
		if (effectEnabled == 0) {
			pauseAll(2);
			pauseAll(3);
		} else {
			resumeGroup(3);
		}
	}

	public static SoundPlayer[] players=null;
	public static ObjectList loopList=new ObjectList();
	public static ObjectList oneShotList=new ObjectList();
	public static ObjectList pausedList=new ObjectList();
	
	public static ObjectList [] allLists={pausedList,loopList,oneShotList};

	
	public ScriptNode sound=null;
	public int soundId=-1;
	public int streamId=-1;
	/**
	 * -1 means the MediaPlayer loops forever. 0 means play once, and it is also the loop count
	 * passed to SoundPool.
	 */
	public int loopMode=-1;
	public InputStream stream=null;
	public MediaPlayer player=null;

	/**
	 * Master switch: when it is 0, play does nothing at all.
	 */
	public static byte enabled=1;
	public static void play(ScriptNode sound)
	{
		if(sound!=null&&enabled!=0)
		{
			byte playType=sound.resolveStep().flag;
			switch(playType)
			{
				case 0:
					ObjectList list = null;
					switch (sound.resolveStep().flag) {
					case 0:
						list = loopList;
						break;
					case 3:
						list = oneShotList;
						break;
					default:
						break;
					}
					// A node already in loopList that is still playing is left alone, so asking
					// again for the current track does not restart it. An entry with no
					// MediaPlayer counts as playing.
					boolean playing = false;
					int i;
					for (i = 0; i < list.size; i++) {
						SoundPlayer s = (SoundPlayer) list.items[i];
						if (s.sound == sound) {
							playing = true;
							if (s.player != null) {
								playing = s.player.isPlaying();
							}
							break;
						}
					}
					if (playing == false) {
						// Other music is stopped and removed before the new track starts.
						pauseGroup(0);
						SoundPlayer streamSound = startSound(sound);
						if (streamSound != null) {
							i = loopList.indexOf(streamSound);
							if (i == -1) {
								loopList.add(streamSound);
							}
						}
					}
					break;
				case 2:
					SoundPlayer soundEffect=null;
					if(sound.script!=null)
					{
						soundEffect=(SoundPlayer)sound.script;
					}
					else
					{
						soundEffect=createEffect(sound);
						sound.script=soundEffect;
					}

					if(effectEnabled==1)

					{

					// the pool may not have finished loading, so retry a bounded number of times
					for(int l=100;l>0;l-=1){
					// SoundPool.play returns 0 when it cannot start a stream. A nonzero id ends
					// the retries and is kept so pauseSound can stop that stream.
					int c=pool.play(soundEffect.soundId,100,100,1,soundEffect.loopMode,1.0f);
					if(c!=0){
					soundEffect.streamId=c;
					break;
					}
					}
					}
					break;
				case 3:
					SoundPlayer effectSound = startSound(sound);
					// An effect that is already tracked is not added twice.
					if (effectSound != null && oneShotList.indexOf(effectSound) == -1) {
						oneShotList.add(effectSound);
					}
					break;
				default:
					break;
			}
		}
	}
	private static void removeSound(SoundPlayer s)
	{
		pauseSound(s);
		loopList.remove(s);
		pausedList.remove(s);
		oneShotList.remove(s);
	}
	
	
	private static void pauseSound(SoundPlayer s)
	{
		if(s.player!=null)
		{
			// Rewinding after the pause means a later resumeSound starts the clip from the
			// beginning, not where it stopped.
			if (s.player.isPlaying()) {
				s.player.pause();
				s.player.seekTo(0);
			}
		} else if(s.soundId !=-1)
		{
			pool.stop(s.streamId);
		}
	}
	/**
	 * Stops the node's player, closes its asset stream and releases its MediaPlayer. It then
	 * clears the cache so the next play builds a new player.
	 */
	public static void release(ScriptNode sound)
	{
		if(sound!=null)
		{
			if(sound.script!=null)
			{
				SoundPlayer player=(SoundPlayer)sound.script;
				removeSound(player);
				if(player.stream!=null)
				{
					try{
						player.stream.close();
						player.stream=null;
					}catch (IOException e) {
						e.printStackTrace();
					}

				}
				if(player.player!=null)
				{
					player.player.release();
					player.player = null;
				}
				if(player.soundId!=-1)
				{
					pool.stop(player.soundId);
				}
				sound.script=null;
			}
		}
	}
	public static void resumeGroup(int category)
	{
		if (category == 0) {
			if (bgmEnabled == 0) return;
			for (int i = 0; i < loopList.size; i++) {
				SoundPlayer soundPlayer = (SoundPlayer) loopList.items[i];
				resumeSound(soundPlayer);
			}
		} else if (category == 3) {
			if (effectEnabled == 0) return;
			for (int i = 0; i < oneShotList.size; i++) {
				SoundPlayer soundPlayer = (SoundPlayer) oneShotList.items[i];
				resumeSound(soundPlayer);
			}
		} else if (category == 2) {
			if (effectEnabled == 0) return;
			if(pool!=null)
			{
				pool.autoResume();
			}
		}
	}
	private static void resumeSound(SoundPlayer s)
	{
		// Only MediaPlayer entries resume here; pooled effects resume through autoResume in
		// resumeGroup.
		if (s.player != null) {
			s.player.start();
		}
	}

	/**
	 * Returns the cached player if there is one. Otherwise flags 0 and 3 get a MediaPlayer-backed
	 * player and flag 2 a pooled one; any other flag gives null. Nothing is cached by this method
	 * itself.
	 */
	public static SoundPlayer getSoundPlayer(ScriptNode node)
	{
		SoundPlayer soundPlayer = null;
		if (node != null) {
			if (node.script != null) {
				soundPlayer=((SoundPlayer) node.script);
			} else {
				switch (node.resolveStep().flag) {
				case 3:
					soundPlayer=createBgm(node);
					break;
				case 0:
					soundPlayer=createBgm(node);
					break;
				case 2:
					soundPlayer=createEffect(node);
					break;
				}
			}
		}
		return soundPlayer;
	}

	public static void loadAll()
	{
		// Both tables must be loaded before the loop reads ScriptNode.entries.
		ScriptStep.load(ImageCache.basePath+"tb_soundlist.bin");
		ScriptNode.load(ImageCache.basePath+"tb_soundeffect.bin");
		for(int i=0;i<ScriptNode.entries.length;i++)
		{
			ScriptNode entry=ScriptNode.entries[i];
			// Every entry except music is built up front; music players are created when play
			// first needs them.
			if(entry.resolveStep().flag!=0)
			{
				entry.script=getSoundPlayer(entry);
			}
		}
	}
	public static void pauseAll(int category)
	{
		if (category == 0) {
			for (int i = 0; i < loopList.size; i++) {
				SoundPlayer sp = (SoundPlayer) loopList.items[i];
				pauseSound(sp);
			}
		}
		else if(category==2)
		{
			pool.autoPause();
		}
		else if(category==3)
		{
			for (int i = 0; i < oneShotList.size; i++) {
				SoundPlayer sp = (SoundPlayer) oneShotList.items[i];
				pauseSound(sp);
			}
		}
	}
	
	@Override
	public final void onCompletion(MediaPlayer player)
	{
		// Looping players never complete, so this fires only for play-once players. It drops a
		// finished one from the lists so resumeGroup won't restart it.
		removeSound(this);
	}
	
	private static SoundPlayer startSound(ScriptNode sound)
	{
		SoundPlayer startSound = null;
		SoundPlayer playerEx = sound.script;

		// A cached SoundPlayer without a MediaPlayer, such as one built for the pool, is replaced
		// by a new MediaPlayer-backed one.
		if (playerEx == null || playerEx.player == null) {
			playerEx = createBgm(sound);
			sound.script = playerEx;
		}

		if (playerEx != null) {
			if (playerEx.loopMode == -1) {
				playerEx.player.setLooping(true);
			} else {
				playerEx.player.setLooping(false);
			}
			try {

				if (playerEx.sound.resolveStep().flag == 0) {
					// When the group is disabled, the player is still returned unstarted. It is
					// therefore tracked, and resumeGroup can start it once the flag is back on.
					if (bgmEnabled == 1)
						playerEx.player.start();
				} else {
					if (effectEnabled == 1)
						playerEx.player.start();
				}
				startSound=playerEx;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return startSound;
	}
	
	private static SoundPlayer createEffect(ScriptNode sound)
	{
		SoundPlayer player = new SoundPlayer();
		player.sound = sound;
		ScriptStep step = sound.resolveStep();
		String path = ImageCache.bgmDir + step.label;
		AssetManager asstMgr = Midlet.instance.getAssets();
		
			try {
				AssetFileDescriptor afd = asstMgr.openFd(path);
				// If opening the asset fails, soundId stays -1 and only the node's code is logged.
				player.soundId = pool.load(afd, 1);
				afd.close();
				pool.setLoop(player.soundId, 0);
			} catch (Exception e) {
				System.out.println("===========loadEffect Error======:"+(int)sound.code);
			}

			player.loopMode = 0;
		return player;
	}
	private static SoundPlayer createBgm(ScriptNode sound)
	{
		SoundPlayer player=new SoundPlayer();
		ScriptStep type=sound.resolveStep();
		String path=ImageCache.bgmDir+type.label;
		player.sound=sound;
		// The asset stream is kept only so release can close it; playback reads through a file
		// descriptor instead.
		player.stream=ByteStream.openAsset(path).assetStream;
		player.loopMode=-1;
		if(sound.resolveStep().flag==3)
		{
			player.loopMode=0;
		}
			try {
				AssetFileDescriptor afd=ByteStream.appContext.getAssets().openFd(path);
				player.player = new MediaPlayer();
				player.player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
				player.player.setOnCompletionListener(player);
				if (player.loopMode == -1) {
					player.player.setLooping(true);
				} else {
					player.player.setLooping(false);
				}
				// prepare is synchronous, so the player can start as soon as this returns. Any
				// failure releases what was opened and returns null.
				player.player.prepare();
				return player;
			} catch (Exception e) {
				System.out.println("loadBGM error:"+path+","+e.getMessage());
				if (player.player != null) {
					player.player.release();
					player.player = null;
				}
				if (player.stream != null) {
					try {
						player.stream.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					player.stream = null;
				}
				return null;
			}
	}

}
