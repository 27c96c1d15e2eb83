/*
 * Runs the MIDlet and holds static helpers used across the game: a fixed table of random numbers,
 * menu label arrays, text drawing through BitmapFont, image loading from packed resources, and
 * MIDI music and sound playback. startApp builds the single MainCanvas once and starts its game
 * view; pauseApp switches to the menu and waits for a repaint. Init fills the random table and
 * menus and reads MainCanvas.soundEnabled to pick the sound label. Starting a sound releases the
 * music player, so music stops until it is played again.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet 
{
	public static MainCanvas Menu = null;
	public static CMidlet Instance = null;
	public static Random Rnd;
	public static int CurRnd;
	public static int[] MasRnd;
	
	public static final int RND_NUMBER_COUNT = 80;
	public static final long SHOW_LOGO_TIME = 1000;
	
	public static String[] MenuMain;
	public static String[] MenuMainResume;
	public static String[] MenuOption;
	public static String[] MenuHelp;
	public static String[] MenuRecords;
	public static String[] Info;
	public static String[] Info1;
	public static String[] Help;
	public static String[] MenuMainSelGame;
	public static String[] MenuMainSelGameOneGamePlay;
	
	public static final String STR_SOUND_ON					=	"Звук включен";
	public static final String STR_SOUND_OFF					=	"Звук выключен";
	public static final String STR_MENU_RESUME				=	"Продолжить";
	public static final String STR_MENU_ABOUT					=	"Об авторах";
	public static final String STR_MENU_HELP					=	"Помощь";
	public static final String STR_MENU_EXIT					=	"Выход";
	public static final String STR_MENU_PLAY					=	"Играть";
	public static final String STR_MENU_RECORDS				=	"Рекорды";
	public static final String[] STR_MAS_MENU_INFO			=	{	
													"Об авторах",
													"Гейм дизайн:",
													"Иванов Иван"	,
													"Программирование:",
													"Петров Сергей",
													"Графика:",
													"Смирнова Анна"
		                                       										};
	public static final String[] STR_MAS_HINT			=	{	
													"Подсказка: Следите за мигающими точками, они показывают где и как далеко от вас менты",
													"Подсказка: Если вы слишком разозлите ментов, они выпустят вертолет на ваши поиски",
													"Подсказка: Наберите требуемое количество денег, чтобы открыть следующий район"
		                                       									};
	/**
	 * These are MIDP Graphics anchor sums: 20 is TOP|LEFT, 3 is HCENTER|VCENTER, 24 is TOP|RIGHT;
	 * BitmapFont compares anchors to them.
	 */
	public static final int LEFTTOP				=	20				;
	public static final int HCENTERVCENTER		=	3				;
	public static final int RIGHTTOP			=	24				;
	
	public static final String StrImageFolder="/176/";
	/**
	 * Screen size BitmapFont uses to clip glyphs.
	 */
	public static final int SCREEN_W=176;
	public static final int SCREEN_H=208;
	
	public static final String fImgLose="l176";
	public static final String fImgStart="o176";
	public static final String fImgMenu="m176";
	
	
	public static boolean bLoadImage=false;

	private static Player musicPlayer;
	private static Player[] soundPlayers;
	public static final int MAX_SOUND					=	5;
	/**
	 * Earliest time in milliseconds at which PlaySound may start another sound.
	 */
	public static long TimeNextSoundPlay;
	public static final int TIME_DELAY_TO_PLAY_NEXT_SOUND	=	3000;
	
    public static void Init()
    {
    	Rnd = new Random();
		MasRnd = new int[RND_NUMBER_COUNT];
		// Absolute values of 80 random ints are stored and Random is dropped; nextInt cycles
		// through them, so the sequence repeats every 80 calls.
		for(int qCount = 0; qCount < MasRnd.length; qCount++)
		{
			MasRnd[qCount] = abs(Rnd.nextInt());
		}
		Rnd = null;

		MenuMain = new String[6];
		MenuMain[0] = STR_MENU_PLAY;
        MenuMain[2] = STR_MENU_HELP;
        MenuMain[3] = STR_MENU_RECORDS;
        MenuMain[4] = STR_MENU_ABOUT;
        MenuMain[5] = STR_MENU_EXIT;
        
        MenuMainResume = new String[7];
        MenuMainResume[0] = STR_MENU_RESUME;
        // This copy runs before index 1 is filled, so the resume menu gets null at index 2 until
        // the sound label is set below.
        for(int i=0;i<MenuMain.length;i++) {
        	MenuMainResume[i+1] = MenuMain[i];
        }
        

        MenuMainSelGame =  new String[4];
        MenuMainSelGame[0] = "Хрущебы";
        MenuMainSelGame[1] = "Район богачей";
        MenuMainSelGame[2] = "Большая охота";
        MenuMainSelGame[3] = "Назад";
        
        
        Info = STR_MAS_MENU_INFO;
        

        
        // The sound label sits at index 1 of the main menu and index 2 of the resume menu, shifted
        // by the resume entry.
        String s=STR_SOUND_OFF;
        if(MainCanvas.soundEnabled)
       	    s=STR_SOUND_ON;
        MenuMain[1] = s;
        MenuMainResume[2] = s;
    }
    
    public static void drawStringImage(Graphics g,String str,int x,int y,int anc)
    {
    	// Wraps at 166 pixels using bitmap font 101.
    	BitmapFont.drawText(g, str, x, y, 166,anc, 101);
    }
    
    public void startApp()
	{
    	// startApp runs again on resume; the guard keeps the existing canvas and game view.
    	if (Menu != null)
			return;
        
    	Instance = this;
    	
    	Menu = new MainCanvas();
    	MainCanvas.gameView.start();
    	
    	Display.getDisplay(this).setCurrent(Menu);
	}

    
	public void pauseApp()
	{
		System.gc();
		// A running game is switched to its menu, three canvas flags are set and the call waits
		// for a repaint.
		if (GameThread.inGame)
			Menu.gameView.openMenu();
        MainCanvas.clearPending = true;
		MainCanvas.running = true;
		MainCanvas.soundDirty = true;
		
		Menu.repaintAndWait();  
	} 
    
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	} 
    
	public static int abs(int Val)
	{
		if (Val < 0)
			Val = -Val;
		return Val;
	}
	
	/**
	 * Squared distance with no square root: dx 3 and dy 4 give 25, so compare it against a squared
	 * radius.
	 */
	public static int len(int dx,int dy)
    {
    	return (dx*dx)+(dy*dy);
    }
	
	public static int nextInt()
	{
		// Wraps the read position back to the start of the table.
		if (CurRnd == MasRnd.length)
			CurRnd = 0;
		return MasRnd[CurRnd++];
	}

	/**
	 * Resource holds an int count, that many int lengths, then the image blocks. A non-null
	 * boolArr marks which images to keep (true) or drop (false); a null mask loads all. boolLoad
	 * reports progress through GameThread and a repaint after each image.
	 */
	public static void loadImageRes(Image[] iArr, int startIndex, boolean[] boolArr, String fName, boolean boolLoad)
	{
        DataInputStream is = new DataInputStream(Instance.getClass().getResourceAsStream(fName));
        try
        {
        	int size = is.readInt();

        	if (boolLoad)
        		GameThread.lastLoadIndex = size-1;

        	int[] lens = new int[size];
        	for (int i = 0; i < size; i++)
        		lens[i] = is.readInt();

        	// Unwanted images are dropped first so the collector can free them before new ones are
        	// decoded.
        	if (boolArr != null)
	            for (int i = startIndex; i < startIndex+size; i++)
	            	if (!boolArr[i-startIndex] && iArr[i] != null)
	            		iArr[i] = null;

        	// GC collect
			System.gc();
			
			for (int i = startIndex; i < startIndex+size; i++)
			{
				if (boolArr != null)
				{
					if (boolArr[i-startIndex])
					{
						// A wanted image already in the array is skipped, not decoded again.
						if (iArr[i] != null)
						{
		        			// Skip the image data
							is.skipBytes(lens[i - startIndex]);
						}
						else
						{
		        			// Read the image into the array
		        			iArr[i] = readImage(is, lens[i - startIndex]);
						}
					}
					else
					{
            			// Skip the image data
						is.skipBytes(lens[i - startIndex]);
	        			// Delete the image from the array
	        			iArr[i] = null;
					}
				}
				else
				{
        			// Read the image into the array
        			iArr[i] = readImage(is, lens[i - startIndex]);
				}
				if (boolLoad)
				{
					GameThread.loadIndex = i-startIndex;
					Menu.repaintAndWait();
				}
			}
            is.close();
		}
        catch (Exception e)
        {
        	// Any read or decode error clears bLoadImage; images read before the error stay in the
        	// array.
        	bLoadImage = false;
		}
        // GC collect
		System.gc();
	}
	/**
	 * Reads exactly len bytes; a block of 10 bytes or fewer yields null, and a failed read is
	 * ignored.
	 */
	private static Image readImage(DataInputStream is, int len)
	{
        // Create temp array
		byte[] temp = new byte[len];
        try
        {
			is.readFully(temp);
		}
        catch (Exception e) 
        {
		}
        if (len > 10)
        	return Image.createImage(temp, 0, len);
    	
		return  null;
	}
	
	public static void PlayMusic()
    {
		if ( !MainCanvas.soundEnabled)
			return;
		try
        {
			InputStream is = Instance.getClass().getResourceAsStream("/midi/x.mid");
			try{
				musicPlayer = Manager.createPlayer(is, "audio/midi");
			}
			catch(Exception e){
				 
				return;
			}
            // A loop count of -1 repeats the music without end.
            musicPlayer.setLoopCount(-1);
            if (musicPlayer.getState() != Player.STARTED)
            	musicPlayer.start();
        }
        catch (Exception e)
        {
            return;
        }
    }
	
	public static void PlaySound(int idSound)
    {
		if ( !MainCanvas.soundEnabled)
			return;
		
		// Sounds are throttled to one per 3000 ms; the time is set before playing, so a failed
		// attempt also blocks the next one.
		if (System.currentTimeMillis()<TimeNextSoundPlay) return;
		TimeNextSoundPlay = System.currentTimeMillis()+TIME_DELAY_TO_PLAY_NEXT_SOUND;
		
		try
        {
			
			// Music is closed and dropped before any sound starts.
			if (musicPlayer!=null){
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer=null;
			}
			
			if (soundPlayers==null)
				soundPlayers=new Player[MAX_SOUND];
			
			
			// Players are cached per id; ids outside 0 to 4 raise an exception that the outer
			// catch turns into a plain return.
			if(soundPlayers[idSound]==null){
				
				InputStream is = Instance.getClass().getResourceAsStream("/midi/"+idSound+".mid");
				try{
					soundPlayers[idSound] = Manager.createPlayer(is, "audio/midi");
				}catch(Exception e){
					return;
				}
				
			}
			
			if (soundPlayers[idSound].getState() != Player.STARTED)
				soundPlayers[idSound].start();
			
        }catch (Exception e)
        {
            return;
        }
    }
	
    /**
     * Stops, frees and drops the music player, so the next PlayMusic builds a new one.
     */
    public static void StopMusic()
    {
        try
        {
            if (musicPlayer != null)
            {
            	musicPlayer.stop();
            	musicPlayer.deallocate();
            	musicPlayer.close();
            	musicPlayer = null;
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Recreates the player, so music restarts from the start.
     */
    public static void ReplayMusic(){
    	
        StopMusic();
        PlayMusic();
    }

}
