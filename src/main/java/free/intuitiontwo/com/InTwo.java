/*
 * Runs a single-activity Android picture-matching game. Each picture record belongs to several
 * groups, and both the records and the groups are read from the asset data.bin. In episode 1 the
 * player taps two pictures that share a group. In episode 2 the player finds the one picture that
 * does not fit the others. A DrawThread loop calls the GameMode_* handler for the current
 * game_mode, draws into the off-screen buf_screen and then waits delay milliseconds; each handler
 * chooses the next game_mode, game_phase and delay. Nearly all state is held in static fields
 * shared by the UI thread and the draw thread, and touches and key presses are handed over through
 * touch_x, touch_y and keyCode, which the loop polls while it waits. StartInit (LOGO phase 1) and
 * LoadData (through SetLanguage) must run before any handler touches levels, bars, buffer, groups
 * or sounds.
 */
package free.intuitiontwo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

/**
 * The activity is also the game engine: its inner classes reach the static state and the helper
 * methods directly, and only one game runs per process.
 */
public class InTwo extends Activity 
{
	/**
	 * Size of the blank bitmap made for a record that has no image bytes; CreatePicBMP lays that
	 * record's text out to this size.
	 */
	public static int DEF_WIDTH = 256, DEF_HEIGHT = 256;
	public static final int BMP_BMP_WIDTH = 180, BMP_BMP_HEIGHT = 180; 

	public static RelativeLayout rl;
	/**
	 * The view whose DrawThread drives every frame; StartInit also posts the language dialog
	 * through it so the dialog is shown on the UI thread.
	 */
	public static MySurfaceView MSV;
	public static Bomda bmd;

	public static AssetManager assets;
	public static Context context;
	public static Typeface font1;
	public static int info_bar_width;
	/**
	 * While true, the run loop repeats its whole delay wait after each frame instead of moving on
	 * to the next one.
	 */
	public static boolean pause = false;

	/**
	 * COL_LEVELS is 3 difficulty rows of 6 buttons per episode, COL_MENU_BMP_X is the number of
	 * thumbnails in each scrolling menu strip, and MAX_COL_BARS sizes the bars array.
	 */
	public static final int COL_LEVELS = 18, COL_MENU_BMP_X = 6, MAX_COL_BARS = 45;
	/**
	 * Grid limits for episode 1: START_GAME grows the grid from 6x3 and caps only the row count at
	 * MAX_COL_BAR_Y.
	 */
	public static final int MIN_COL_BAR_X = 6, MIN_COL_BAR_Y = 3, MAX_COL_BAR_X = 9, MAX_COL_BAR_Y = 5;
	
	/**
	 * Buffer size for each of the six level columns in episode 1, chosen with tek_btn_level % 6;
	 * the last value also sizes the shared buffer.
	 */
	public static final int[] levels_vals = {18, 22, 28, 36, 46, 54};
	public static GameModes game_mode;
	public static int tek_episode = 0;
	
	/**
	 * game_phase is a step counter whose meaning differs in each GameMode_* handler; a handler
	 * that switches mode usually resets it to 0 (MENU uses -2 and -1 for its setup steps).
	 */
	public static int tek_btn_level, tek_stars, game_phase;  
	public static final String str_close_level = "?"; 
	public static int ra_margin_x, ra_margin_y, ra_w1, ra_h1, ra_h2, ra_face_height, ra_face_margin, ra_face_y, ra_face_width, ra_text_len;
	/**
	 * Stream id returned by the last SoundPool.play call, so that playSound and surfaceDestroyed
	 * can stop it.
	 */
	public static int play;
	protected static SoundPool sounds;
	/**
	 * Sound ids in the order of the file list in StartInit, so playSound(4, ...) plays the fifth
	 * file loaded.
	 */
	public static int[] idSound;
	/**
	 * delay is how many milliseconds the run loop waits after presenting a frame, and 0 means the
	 * next frame starts at once; keyCode stays -1 until onKeyDown records a Back press.
	 */
	public static int delay_fall, cols_to_fall, col_z_bars, bar_width, bar_height, sound=1, keyCode = -1, lang_x, btn_level_w, btn_level_h;
	public static float ra_box_scal_x, ra_box_scal_y;
	/**
	 * Scratch layout values for the zoom, answer and win screens; ra_face_x has three slots
	 * because LEVEL_WIN places three stars.
	 */
	public static int[] ra_face_x = new int[3]; 
	public static float[] ra_face_scal = new float[2];
	public static float[] ra_dx = new float[2], ra_dy = new float[2], ra_scal_delta = new float[2];
	public static String[] ra_str = new String[2]; 

	public static int height, width;
	public static Bitmap buf_screen;
	public static Bitmap[] bmp_sound = new Bitmap[2], bmp_lang = new Bitmap[2]; 
	public static Bitmap bmp_star, bmp_site;
	public static int sound_x, sound_y, sound_m, site_width;
	/**
	 * Scale matrices for the language, sound and site icons (indexes 0, 1 and 2), built in
	 * StartInit.
	 */
	public static final Matrix[] icon_matrix = new Matrix[3];
	/**
	 * Maps the 800x480 artwork onto the screen size; set in onCreate.
	 */
	public static final Matrix fon_matrix = new Matrix();
	public static Bitmap fon_img, ra_box;
	public static SharedPreferences settings;
	public static Display displ;
	public static String help_msg, toast_text;
	/**
	 * System.nanoTime() of the last press during WAIT_ANSWER, or 0 when no press is in progress;
	 * WAIT_ANSWER uses it to detect a long press.
	 */
	public static long touch_time;
	public static final Bitmap[] menu_levels_fon = new Bitmap[2];
	/**
	 * Horizontal strips of faded thumbnails that scroll in the main menu; menu_noms_screen holds
	 * the name index of every thumbnail in them so that FillLineBmp can avoid showing a duplicate.
	 */
	public static Bitmap[] menu_bmps;
	/**
	 * Today's day, month and year, set in StartInit and used by TwoDatesToString for ages.
	 */
	public static final int[] tek_dmy = new int[3];
	public static int[] menu_noms_screen;
	public static int menu_bmp_w, menu_bmp_h, col_menu_bmp_y, col_menu_noms_screen;
	public static final String[] msg1 = {"PRESS IN TURN", "НАЖМИТЕ ПО ОЧЕРЕДИ"};
	public static final String[] msg2 = {"HOLD 2 SECONDS", "УДЕРЖИВАЙТЕ 2 СЕК"};
	public static final String[] msg3 = {"NEXT - YOURSELF", "А ДАЛЬШЕ - САМОСТОЯТЕЛЬНО"};
	public static final String[] msg4 = {"touch anywhere...", "нажмите в любое место..."};
	public static final String[] msg5 = {"FIND WRONG PICTURE", "ЧТО ЛИШНЕЕ ?"}, str_user_error = {"ERROR: ", "ОШИБОК: "}, str_user_words = {"AMT: ", "КОЛ: "};
	public static final String[] msg6 = {"Congratulations! You unlock the second episode (main menu)!", "Поздравляем! Вы разблокировали второй эпизод (главное меню)!"};
	public static final String[] str_title_game = {"INTUITION 2.0", "ИНТУИЦИЯ 2.0"};
	public static final String[] str_episode = new String[2];
	public static int bar_episode_x1, bar_episode_x2;
	public static final int[] bar_episode_y1 = new int[2], bar_episode_y2 = new int[2];
	public static Random rnd;
	/**
	 * brd1 and brd2 are the frame widths inside a bar; touch_x and touch_y stay -1 until
	 * onTouchEvent stores a new touch for the draw thread.
	 */
	public static int brd1, brd2, start_errors, touch_x=-1, touch_y=-1, touch_act=0,
			menu_scroll_y, tmp_delay, delta_delay;
	/**
	 * user_words counts the cards (episode 1) or tasks (episode 2) still to clear; user_errors
	 * counts the mistakes still allowed; user_choice is the level index tapped in the levels menu.
	 */
	public static int delay=0, user_words, user_errors, user_choice;
	/**
	 * user_bar[0] is the bar just tapped, and user_bar[1] is its partner in a pair answer or the
	 * bar beneath it while a wrong card drops in episode 2.
	 */
	public static Bar[] user_bar = new Bar[2];
	/**
	 * Bars outlined in red by the tutorial in DoHelp; null entries are not drawn.
	 */
	public static final Bar[] help_bars = new Bar[2];
	public static final String[] ui_str_difficultes = {"easy", "hard", "nightmare", 
		"новичок", "ветеран", "экстрасенс" }, episode_string = {"Episode ", "Эпизод "};
	/**
	 * Per-episode level boxes; their x and y are filled in by MENU_LEVELS drawing and read back by
	 * OnTouch for hit tests.
	 */
	public static final BoxLevel[][] levels = new BoxLevel[2][COL_LEVELS];
    public static boolean help_blink = true;  // фаза мигания
    /**
     * col_bars is always col_bar_x * col_bar_y; buffer_size is the number of buffer entries used
     * in the current level.
     */
    public static int help_phase, language, col_bar_x, col_bar_y, col_bars, buffer_size;
	/**
	 * Letter table indexed by the 5-bit codes that DecodeBinWord extracts, so every code must be
	 * below 32.
	 */
	public static final char[] buks = 
		{ 'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ж', 'З', 'И', 'Й', 'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У', 'Ф', 'Х',
			'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я'
		};
	/**
	 * Preference key prefixes: a level's state is stored under prefix + level index, one prefix
	 * per episode.
	 */
	public static final String[] win_str = {"WELL DONE", "МОЛОДЕЦ"}, lvl_pref = {"l", "e1l"};
	public static String[] fail_str = {"FAIL", "НЕУДАЧА"};
	public static int acceleration;
	/**
	 * All groups from data.bin; Names.groups holds indexes into this array.
	 */
	public static Group[] groups;
    /**
     * Recent episode-2 theme groups and outsider names, newest first, which E2_FillBuffer avoids
     * reusing.
     */
    public static Group[] buff_zad_groups = new Group[10];
    public static Names[] buff_zad_names = new Names[50];
    /**
     * Five labels per language, read as language * 5 + k.
     */
    public static final String[] ui_text_info_bar = {"fictional character", "Born: ", "Death: ", "Country: ", "Nat: ",
    	"вымышленный персонаж",    	"Рожд: ", "Смерть: ", "Страна: ", "Нац: ",};
    public static final String[] ui_text_BC = {" BC", " до н.э."}, ui_text_AD = {" AD", " н.э."};
    /**
     * Twelve month names per language, read as language * 12 + (month - 1).
     */
    public static final String[] ui_text_months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", 
    															  "Sep", "Oct", "Nov", "Dec", 
    											"янв", "фев", "март", "апр", "мая", "июня", "июля", "авг", 
    				                                "сент", "окт", "нояб", "дек"};
    /**
     * One shared Paint for almost all drawing: text size, scale, style and alpha carry over
     * between calls, so each draw sets what it needs and some paths call reset().
     */
    public static Paint tmp_paint = new Paint(), trans_paint = new Paint();
    public static Matrix tmp_matrix = new Matrix();
    public static Canvas tmp_canvas = new Canvas();
    public static final char ch_sp = ' ',  ch_zv = '*'; 
    /**
     * Bars on screen, allocated once in StartInit; only the first col_bars are used in the current
     * level.
     */
    public static final Bar[] bars = new Bar[MAX_COL_BARS];
    /**
     * Indexes of falling bars, ordered by BuildZBars from lowest on screen to highest.
     */
    public static final int[] z_bars = new int[MAX_COL_BARS]; 
    public static final int MAX_BUFFER_SIZE = levels_vals[levels_vals.length-1]; 
    /**
     * Pool of card slots for the level; the first col_bars entries are shown on bars and the rest
     * wait as reserve for Bar.Clear.
     */
    public static final BufferElem[] buffer = new BufferElem[MAX_BUFFER_SIZE];
	public static int color_bar_info;
	/**
	 * Run on the UI thread because the draw thread cannot show a Toast; clearing toast_text makes
	 * each message appear once.
	 */
	public static Runnable show_toast = new Runnable() {
		@Override
		public void run() {
			if (toast_text != null)
			{
				Toast toast = Toast.makeText(context, toast_text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				toast_text = null;
			}
		}
	};

	/**
	 * Byte length of the group and name tables at the start of data.bin, counted by LoadData;
	 * LoadBinData adds it to every record offset.
	 */
	public int begin_offset, huy, huy2;
	public AlertDialog.Builder langDialog;
	public Names[] names;
	public String[][] nc_descrs;
	/**
	 * Top-left corner of the bar grid; in episode 2, START_GAME uses off_y briefly for the spare
	 * height and then sets it back to 0.
	 */
	public int off_x, off_y;
	/**
	 * Pixel offset of the level menu's shadow text and boxes, set in StartInit as 0.5% of the
	 * height and at least 1.
	 */
	int shadow;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        // Only gathers screen data and builds the views and the back buffer here; the heavy
        // loading waits for LOGO phase 1 on the draw thread.
        super.onCreate(savedInstanceState);

        rnd = new Random();
        assets = getResources().getAssets();
        context = getApplicationContext();
        settings = getPreferences(MODE_PRIVATE);
        displ = getWindowManager().getDefaultDisplay();
        width = displ.getWidth();
        height = displ.getHeight();
        
        // The logo is loaded only on wider screens; GameMode_LOGO draws a text placeholder when
        // fon_img stays null.
        if (width>=400) fon_img = LoadImage("logo.png");

        MSV = new MySurfaceView(this);
        DisplayMetrics dm = new DisplayMetrics(); 
        displ.getMetrics(dm);
        // Screen width in density-independent units; at 400 or more the surface goes into a
        // RelativeLayout so that Bomda.adView can sit beside it.
        if (width/dm.density >= 400)
        {
        	bmd = new Bomda(this, true, dm);
        	rl = new RelativeLayout(this);
        	rl.addView(MSV);
        	if (Bomda.adView != null) rl.addView(Bomda.adView, Bomda.adParams);
        	setContentView (rl); 
        }
        else 
        {
        	bmd = new Bomda(this, false, dm);
        	setContentView(MSV);
        }
        
        // For example, an 800x480 screen gives scale 1, and a 1280x720 screen gives 1.6 by 1.5.
        fon_matrix.setScale(width * 1.0f / 800, height * 1.0f / 480);
        
        // Every handler draws into this full-screen RGB_565 bitmap, and DrawThread copies it to
        // the surface once per frame.
        buf_screen = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // Starts the mode machine at LOGO phase 0; DrawThread begins calling handlers once the
        // surface is created.
        game_mode = GameModes.LOGO;
        game_phase = 0; 
    }
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Pause and resume are passed on to the Bomda object; the draw thread itself stops only
    	// when the surface is destroyed.
    	bmd.onPause();
    }
    @Override
    public void onResume()
    {
    	super.onResume();
    	bmd.onResume();
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	bmd.onDestroy();
    	// Ends the process outright, so all static game state starts fresh on the next launch.
    	System.exit(0);
    }
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent)
    {
        // Back in the logo or main menu keeps the default behaviour, which leaves the activity; in
        // any other mode the key is stored for DrawThread.OnKey and consumed here.
        if(pKeyCode == KeyEvent.KEYCODE_BACK) 
        {
        	if (game_mode == GameModes.LOGO || game_mode == GameModes.MENU) 
        	{
        		return super.onKeyDown(pKeyCode, pEvent);
        	}
            keyCode = pKeyCode;
        	return true;
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }
    /**
     * Reloads the group descriptions in the chosen language, reshuffles names, refreshes the
     * episode labels and saves the choice. LoadData builds a new names array, so any picture
     * selection made before this call no longer refers to it.
     */
    public void SetLanguage(int lang)
    {
    	language = lang;
        LoadData(language);
        RandomSwapNames(20);
        UpdateStrEpisodes();
        SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("language", language); 
        editor.commit();
    }
    /**
     * Spread over several frames: phase 0 shows the logo or LOADING before the slow StartInit in
     * phase 1. Phase 2 polls every 300 ms until the language dialog has set language, and phase 3
     * hands over to MENU at phase -2.
     */
    public void GameMode_LOGO(Canvas canvas)
    {    	
    	if (game_phase == 0)
    	{
    		if (fon_img != null) canvas.drawBitmap(fon_img, fon_matrix, null);
    		else
    		{
    			tmp_paint.setTextSize(width * 1.0f / 7);
		    	DrawStringInRect(canvas, 0, 0, width, height, "LOADING", Color.DKGRAY, Color.WHITE);
    		}
            // Phase 0 returns after drawing so that this frame reaches the screen before StartInit
            // blocks the thread.
            game_phase++;
    	}
    	else
        if (game_phase == 1) 
        {
        	StartInit();
            game_phase++;
        }
        // Plain if rather than else-if, so phases 2 and 3 can complete in the same call as
        // StartInit.
        if (game_phase == 2)
        {
        	// StartInit leaves language at -1 while the dialog is open; the dialog's button
        	// listeners set 0 or 1.
        	if (language < 0)
        	{
        		delay = 300;
        		return;
        	}
        	SetLanguage(language);
        	game_phase++;
        }
        if (game_phase == 3) 
        {
        	game_mode = GameModes.MENU;
        	// MENU phase -2 builds the menu strips and the episode bar layout.
        	game_phase = -2;
        	delay = 1000; 
        }
    }
    /**
     * Fills the menu strips whose indexes are in arg with COL_MENU_BMP_X grey, faded thumbnails
     * each, picking random names that are based in at least one group and are not already shown.
     * For example, arg {0,1,2,3} loads 24 pictures in one LoadBinData call and writes 6 into each
     * strip.
     */
    public void FillLineBmp(int[] arg)
    {
    	int len = arg.length;
        int[] noms = new int[len * COL_MENU_BMP_X];
        for (int i=0; i<noms.length; i++)
        {
            noms[i] = rnd.nextInt(names.length);
            boolean ok;
            // Walks forward from a random index, wrapping at the end, to the next name that has a
            // base group and is not already in menu_noms_screen.
            do
            {
                ok = names[noms[i]].col_based_groups > 0;
                if (ok)
                {
                    for (int l=0; l<col_menu_noms_screen; l++)
                        if (noms[i] == menu_noms_screen[l])
                        {
                            ok = false;
                            break;
                        }
                }
                if (!ok)
                {
                    noms[i]++;
                    if (noms[i] >= names.length) noms[i] = 0;
                }
            }
            while (!ok); 
            // Slots are counted from arg[0]'s first slot, so the indexes in arg are assumed to be
            // consecutive and rising.
            menu_noms_screen[arg[0] * COL_MENU_BMP_X + i] = noms[i];
        }
        Names[] nm = new Names[noms.length]; 
        for (int i=0; i<noms.length; i++) nm[i] = names[noms[i]];
        // Language -1 makes LoadBinData skip text decoding, because only the pictures are needed.
        BinData[] tmp_bmps = LoadBinData(nm, -1);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns the thumbnails grey; with alpha 99 they blend into the white
        // background.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        for (int i=0; i<len; i++)
        {
        	int nom = arg[i];
        	tmp_canvas.setBitmap(menu_bmps[nom]);
        	tmp_canvas.drawColor(Color.WHITE);
    		tmp_paint.setColorFilter(f);
	        tmp_paint.setAlpha(99);	// прозрачность
            for (int j=0; j<COL_MENU_BMP_X; j++)
            {
	        	// Each thumbnail is scaled by width alone to menu_bmp_w and placed side by side.
	        	Bitmap bmp = tmp_bmps[i * COL_MENU_BMP_X + j].bmp;
	        	float scal_menu_bmp = menu_bmp_w * 1.0f / bmp.getWidth();
                tmp_matrix.setScale(scal_menu_bmp, scal_menu_bmp);
                tmp_matrix.postTranslate(menu_bmp_w * j, 0);
	    		tmp_canvas.drawBitmap(bmp, tmp_matrix, tmp_paint);
            }
	    	tmp_paint.setColor(Color.WHITE);
	        tmp_paint.setAlpha(99);	// прозрачность
    		// A second translucent white layer over the strip fades the pictures further, so the
    		// menu text stays readable.
    		tmp_canvas.drawRect(0, 0, width, menu_bmp_h, tmp_paint);
        }
        // The decoded pictures are recycled once copied into the strips, to free their memory.
        for (int i=0; i<tmp_bmps.length; i++)
        	if (tmp_bmps[i] != null) tmp_bmps[i].bmp.recycle();
    }
    /**
     * Labels each episode with its number and the share of levels completed in an unbroken run
     * from the first. For example, 9 levels with stars before the first open or locked one out of
     * 18 give " (50%)"; a 0% result adds nothing.
     */
    public void UpdateStrEpisodes()
    {
        for (int i=0; i<2; i++)
        {
        	int proc = 0;
	        for (int j=0; j<levels[i].length; j++)
	        {
	        	if (levels[i][j].state < 1) break;
	        	proc++;
	        }
        	proc = (int)(100.0f * proc / levels[i].length);
            str_episode[i] = episode_string[language] + String.valueOf(i + 1);
            if (proc > 0) str_episode[i] += " (" + String.valueOf(proc) + "%)"; 
        }
    }
    /**
     * Main menu. Phase -2 builds the strips and episode bars, phase -1 refreshes the labels,
     * phases 0-19 loop the scroll animation, and phase 1000 (set by OnTouch) highlights the chosen
     * episode and switches to MENU_LEVELS.
     */
    public void GameMode_MENU(Canvas canvas)
    {
        int i, len;

        if (game_phase == -2)
        {
        	menu_bmp_w = width / COL_MENU_BMP_X;
        	menu_bmp_h = menu_bmp_w;
        	// One strip more than fits on screen, so a fresh strip is ready below while the top
        	// one scrolls off. For example, 800x480 gives 133-pixel strips, ceil(480/133) = 4, so
        	// 5 strips.
        	col_menu_bmp_y = (int)Math.ceil(1.0f * height / menu_bmp_h);
        	menu_bmps = new Bitmap[col_menu_bmp_y+1];
        	for (i=0; i<menu_bmps.length; i++) menu_bmps[i] = Bitmap.createBitmap(width, menu_bmp_h, Bitmap.Config.RGB_565);
            // All strips except the last are filled now; the last is filled just before it scrolls
            // into view.
            int[] t = new int[menu_bmps.length-1];
            for (i=0; i<t.length; i++) t[i] = i;
        	col_menu_noms_screen = menu_bmps.length * COL_MENU_BMP_X;
        	menu_noms_screen = new int[col_menu_noms_screen];
            FillLineBmp(t);
	        
        	int bar_episode_w = (int)(0.4f * width);
			bar_episode_x1 = (width - bar_episode_w) / 2;
			bar_episode_x2 = bar_episode_x1 + bar_episode_w;
	        int me = (int)(0.05f * height);
	        // Height of the title artwork scaled to the screen; the two episode bars share the
	        // space below it, split by three 5% margins.
	        int tmp_h_title = (int)(1.0f * height / 480 * fon_img.getHeight());
	        int bar_episode_h = (height - tmp_h_title - me * 3) / 2;
	        bar_episode_y1[0]  = tmp_h_title + me;
	        bar_episode_y1[1]  = tmp_h_title + bar_episode_h + me * 2;
	        bar_episode_y2[0] = bar_episode_y1[0] + bar_episode_h;
	        bar_episode_y2[1] = bar_episode_y1[1] + bar_episode_h;
	        
	        game_phase++;
        }
        if (game_phase == -1)
        {
            tmp_paint.setTypeface(font1); 
			UpdateStrEpisodes();
            menu_scroll_y = 0;
	        
	        game_phase++;
        	delay = 100;
        }
        // Loop phases: the counter only cycles 0 to 19 to keep game_phase above 0, which OnTouch
        // requires before it accepts menu taps.
        if (game_phase >= 0 && game_phase < 1000)
        {
            len = menu_bmps.length;
            // True when the top of the last strip reaches the bottom edge. With 5 strips of 133 on
            // a 480-high screen this is scroll 52 (532 - 52 = 480), so the strip is refilled just
            // before it appears.
            if ((len-1) * menu_bmp_h - menu_scroll_y == height)
            {
            	FillLineBmp(new int[]{len-1});
            }
            // After a full strip has scrolled past, the top bitmap moves to the end of the array
            // and the scroll resets, so no new bitmaps are allocated.
            if (menu_scroll_y >= menu_bmp_h)
            {
            	Bitmap tb = menu_bmps[0];
            	int l = menu_bmps.length;
            	for (i=0; i<l-1; i++)
            		menu_bmps[i] = menu_bmps[i+1];
            	menu_bmps[l-1] = tb;
            	menu_scroll_y = 0;
            }
            for (i=0; i<len; i++)
            {
            	int tmp_y = menu_bmp_h * i - menu_scroll_y;
            	if (tmp_y < height)
            		canvas.drawBitmap(menu_bmps[i], 0, tmp_y, null);
            }
            int cl1, cl2;
            for (i=0; i<2; i++)
            {
				// Episode 2 is greyed out while level 7 of episode 1 is still locked; OnTouch
				// ignores taps on it in that case.
				if (i == 1 && levels[0][6].state < 0)
				{
					tmp_paint.setColor(Color.GRAY);
					cl1 = Color.DKGRAY;
					cl2 = Color.LTGRAY;
				}
				else
				{
		        	tmp_paint.setColor(Color.DKGRAY); 
					cl1 = Color.BLACK;
					cl2 = Color.WHITE;
				}
		        tmp_paint.setAlpha(99);
				tmp_paint.setTextSize(1.0f * width / 20);	// размер шрифта в пикселях
				canvas.drawRect(bar_episode_x1, bar_episode_y1[i], bar_episode_x2, bar_episode_y2[i], tmp_paint); 
				DrawStringInRect(canvas, bar_episode_x1, bar_episode_y1[i], bar_episode_x2, bar_episode_y2[i], str_episode[i], cl1, cl2);
            }
	        canvas.drawBitmap(bmp_sound[sound], icon_matrix[1], null);
	        canvas.drawBitmap(bmp_lang[language], icon_matrix[0], null);
	        canvas.drawBitmap(bmp_site, icon_matrix[2], null);
	        
            game_phase++;
            if (game_phase >= 20) game_phase = 0;
            // The title is drawn last so that it stays above the scrolling strips.
            canvas.drawBitmap(fon_img, fon_matrix, null);
        	// One pixel per frame with the 100 ms delay set in phase -1.
        	menu_scroll_y++;
        }
        else if (game_phase == 1000)
        {
        	tmp_paint.reset();
            tmp_paint.setTypeface(font1); 
        	tmp_paint.setColor(Color.BLUE); 
			canvas.drawRect(bar_episode_x1, bar_episode_y1[tek_episode], bar_episode_x2, bar_episode_y2[tek_episode], tmp_paint); 
    		tmp_paint.setTextSize(1.0f * width / 20);	// размер шрифта в пикселях
    	    DrawStringInRect(canvas, bar_episode_x1, bar_episode_y1[tek_episode], bar_episode_x2, bar_episode_y2[tek_episode], str_episode[tek_episode], Color.BLACK, Color.WHITE);
        	tmp_paint.reset();
        	game_mode = GameModes.MENU_LEVELS;
        	game_phase = 0;
        	delay = 1000;
        }
    }
    /**
     * Level select. Phase 0 draws the grid and records each button's position for OnTouch, phase 1
     * waits for a tap, phase 2 flashes the chosen button and phase 3 starts the level.
     */
    public void GameMode_MENU_LEVELS(Canvas canvas)
    {
    	int i, ii, k;

		if (game_phase != 1)
		{
	        if (game_phase == 0)
	        {
	            // Shows a message left by LEVEL_WIN, such as the episode-unlock notice.
	            if (toast_text != null) runOnUiThread(show_toast);
	        	canvas.drawBitmap(menu_levels_fon[tek_episode], fon_matrix, null);
	            tmp_paint.setTypeface(font1); 
	            if (Bomda.show_rekl)
	            {
	            	bmd.hideBanner();
	            }
		        // отступы
	        	int me = (int)(0.05f * height);
		        int me1 = width - me * 2;
		        int rh = (height - me * 4) / 3;
		        int m = (int)(0.01f * me1);
		        btn_level_w = (me1 - m * 7) / 6;
		        float ts1 = 0.2f * rh; 
	            tmp_paint.setTextSize(ts1);
	            tmp_paint.setTextScaleX(2);
	            int fs = (int)(0.8f * tmp_paint.getTextSize());
	            btn_level_h = rh - m * 3 - fs;
	            float ts2 = 0.5f * btn_level_h; 
	            int my = m * 2 + fs;
	            // s0 is the star size: what is left of the button below the number text. Three
	            // stars share the width with four equal gaps.
	            int s0 = (int)(btn_level_h - 1.5f * ts2);
	            float scal_star = 1.0f * s0 / bmp_star.getWidth();
	            int star_m = (btn_level_w - s0 * 3) / 4;
		        for (i=0; i<3; i++)
		        {
		        	// Rows stop at the first locked level, because levels unlock in order.
		        	if (levels[tek_episode][i*6].state < 0) break;
		        	int kk = (i + 1) * me + i * rh;	// координата по Y
		        	tmp_paint.setStyle(Paint.Style.STROKE);
		        	tmp_paint.setColor(Color.WHITE); 
		        	tmp_paint.setAlpha(99);				// прозрачность
					canvas.drawRect(me, kk, width - me, kk + rh, tmp_paint); 
		    		tmp_paint.setTextSize(ts1);	// размер шрифта в пикселях
		            tmp_paint.setTextScaleX(2);
		    		tmp_paint.setColor(Color.BLACK);
		    	    canvas.drawText(ui_str_difficultes[language * 3 + i], me + m, kk + m + fs, tmp_paint);
		    		tmp_paint.setColor(Color.WHITE);
		    	    canvas.drawText(ui_str_difficultes[language * 3 + i], me + m + shadow, kk + m + fs + shadow, tmp_paint);
		        	tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		            int y_ = kk + my;
			        for (ii=0; ii<6; ii++)
			        {
			        	k = i * 6 + ii;
			        	if (levels[tek_episode][k].state < 0) break;
			        	int kk2 = (ii + 1) * m + me + ii * btn_level_w;	// координата по X
			        	tmp_paint.setColor(Color.BLACK);
			        	tmp_paint.setAlpha(99);				// прозрачность
			    		canvas.drawRect(kk2, y_, kk2 + btn_level_w, y_ + btn_level_h, tmp_paint);
			        	tmp_paint.setColor(Color.WHITE);
			        	tmp_paint.setAlpha(99);				// прозрачность
			    		canvas.drawRect(kk2 + shadow, y_ + shadow, kk2 + btn_level_w + shadow, y_ + btn_level_h + shadow, tmp_paint);
		                // The stored corners are what OnTouch tests taps against, so a button that
		                // has not been drawn cannot be picked.
		                levels[tek_episode][k].x = kk2;
		                levels[tek_episode][k].y = y_;
				        tmp_paint.setTextSize(ts2);
			            tmp_paint.setTextScaleX(2);
			            DrawStringInRect(canvas, kk2, y_, kk2 + btn_level_w, y_ + btn_level_h - s0,
			            		String.valueOf(k + 1), Color.BLACK, Color.WHITE);
			            // Draws one star per point earned: state 1 to 3, and none for an open
			            // level at 0.
			            for (int l=1; l<=levels[tek_episode][k].state; l++)
			            {
			        	    tmp_matrix.setScale(scal_star, scal_star);
			        	    tmp_matrix.postTranslate(kk2 + star_m * l + s0 * (l-1), y_ + btn_level_h - s0 - m);
			        	    canvas.drawBitmap(bmp_star, tmp_matrix, null);
			            }
			        }
		            // A locked button inside the row stops the whole grid.
		            if (ii != 6) break;
		        }
		        game_phase++;
	        	delay = 1000;
	        }
	        if (game_phase == 2)
	        {
	        	int x_ = levels[tek_episode][user_choice].x; 
	        	int y_ = levels[tek_episode][user_choice].y; 
	        	tmp_paint.setColor(Color.WHITE);
	    		canvas.drawRect(x_, y_, x_ + btn_level_w, y_ + btn_level_h, tmp_paint); 
	        	delay = 200;
	        	game_phase++;
	        }  
	        else if (game_phase == 3)
	        {
	        	game_mode = GameModes.START_GAME;
	        	game_phase = 0;
	        	delay = 0;
	        }
		}
	}
    /**
     * Shuffles the first buffer_size entries with buffer_size random swaps, then loads pictures
     * and names for the first col_bars of them and binds each to the bar of the same index.
     * Entries beyond col_bars keep state 1 and form the reserve used by Bar.Clear.
     */
    public void PrepareBufferAndBars()
    {
      int k, l, i;

      for (i=0; i<buffer_size; i++)
      {
          k = rnd.nextInt(buffer_size);
          l = rnd.nextInt(buffer_size);
          BufferElem be = buffer[k]; 
          buffer[k] = buffer[l];
          buffer[l] = be; 
      }         

      Names[] noms = new Names[col_bars];
      for (i=0; i<col_bars; i++)
          noms[i] = buffer[i].names;
      BinData[] mass_data = LoadBinData(noms, language);
      for (i=0; i<col_bars; i++)
      {
          // Pictures from the previous level are recycled before being replaced.
          if (bars[i].data != null && bars[i].data.bmp != null)
              bars[i].data.bmp.recycle();
          bars[i].data = mass_data[i];
          // In episode 2, levels above index 11 (the hardest row) show names masked by
          // ReplaceString.
          bars[i].SetBuffElem(buffer[i], tek_episode == 1 && tek_btn_level > 11);
          bars[i].RedrawBmp();
      }
    }
    /**
     * Sets up the chosen level: grid size, buffer size, error allowance, bar bitmaps and card
     * content. Episode 1 goes straight to WAIT_ANSWER, and episode 2 goes to GENERATE_ZAD to build
     * its first task.
     */
    public void GameMode_START_GAME(Canvas canvas)
    {
        int i, m, tek_diff;

        tek_btn_level = user_choice;
        
        if (tek_btn_level > 1) bmd.loadFullScreen();
        
        // Row of the level button: 0, 1 or 2 for the three difficulties.
        tek_diff = tek_btn_level / 6;
        if (tek_episode == 0)
        {
            canvas.drawColor(Color.BLACK);
        	// For example, level index 4 (fifth column): buffer_size 46, the grid grows from 6x3
        	// to 7x4 and then 9x6, the rows are capped to 5, so 45 bars with one card in reserve;
        	// user_errors is 46 / 4 = 11.
        	buffer_size = levels_vals[tek_btn_level % 6];
        	col_bar_x = MIN_COL_BAR_X;
        	col_bar_y = MIN_COL_BAR_Y;
            if (buffer_size >= levels_vals[2]) {col_bar_x++; col_bar_y++;}
            if (buffer_size >= levels_vals[4]) {col_bar_x+=2; col_bar_y+=2;}
            if (col_bar_y > MAX_COL_BAR_Y) col_bar_y = MAX_COL_BAR_Y;
            col_bars = col_bar_x * col_bar_y;
            bar_height = (height - Bomda.banner_height - 2/col_bar_y)/col_bar_y;
            user_words = buffer_size;
            user_errors = user_words / 4;
            bar_width = width/col_bar_x;
            off_x = 0;
            off_y = 0;
        }
        else if (tek_episode == 1)
        {
        	// Episode 2 uses 6, 8 or 10 cards in two rows, by column pairs 0-1, 2-3 and 4-5.
        	int kf = 0;
	        m = tek_btn_level % 6;
	        if (m > 1) kf = 2;
	        if (m > 3) kf = 4;
	        buffer_size = kf + 6;
	        col_bar_y = 2;
	        col_bar_x = buffer_size / col_bar_y;
	        col_bars = col_bar_x * col_bar_y;
            bar_width = width / 5;
            // For example, column 0 needs 10 tasks with 10 / 3 + 1 = 4 errors allowed.
            user_words = tek_btn_level % 6 + 10;
            user_errors = user_words / 3 + 1;
            off_x = (width - bar_width * col_bar_x)/2; 
            // The spare height below two square bars is split, so half is added to each bar for
            // its name text, and off_y then returns to 0.
            off_y = height - bar_width * col_bar_y - Bomda.banner_height; 
            bar_height = bar_width + off_y / 2;
            off_y = 0;
        }
        start_errors = user_errors;
        // Keeps FALLS motion from stalling at zero acceleration.
        if (acceleration < 1) acceleration = 1; 

        for (i=0; i<col_bars; i++)
        {
            Bitmap bmp = bars[i].bmp; 
            if (bmp != null)
            {
                // Bar bitmaps are reused across levels and recreated only when the cell size
                // changes.
                if (bmp.getWidth() != bar_width || bmp.getHeight() != bar_height)
                {
                   bmp.recycle(); 
                   bars[i].bmp = null;
                }
            }
            if (bars[i].bmp == null)
              bars[i].bmp = Bitmap.createBitmap(bar_width, bar_height, Bitmap.Config.ARGB_8888);
            // Episode 1 places bars in row-major cells now; GENERATE_ZAD places them for episode
            // 2.
            if (tek_episode == 0)
            {
                bars[i].x_cell = i % col_bar_x;
                bars[i].y_cell = i / col_bar_x;
                bars[i].x = off_x + bars[i].x_cell * bar_width;
                bars[i].y = off_y + bars[i].y_cell * bar_height;
                bars[i].state = BarStates.NORMAL;
            }
        }

        for (i=0; i<buffer_size; i++)
            buffer[i].state = 0;

        brd1 = 1;
        brd2 = 1;
        if (tek_episode == 0)
        {
        	// FillBuffer can stop early when it runs out of compatible names, so it is retried
        	// with a new random start until it fills the whole buffer.
        	do
        	{
        		m = FillBuffer(tek_diff);
        	}
        	while (m != buffer_size);
	        PrepareBufferAndBars();
	        for (i=0; i<col_bars; i++)
	            canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
	        for (i=0; i<3; i++)
	            RedrawInfoBar(canvas, i, 0, null);
	        game_mode = GameModes.WAIT_ANSWER;
	        delay = 500;
        }
        else
        {
        	game_mode = GameModes.GENERATE_ZAD;
        	delay = 0;
        }
        // Clears any half-made answer and restarts the tutorial from help_phase 0.
        user_bar[0] = null;
        user_bar[1] = null;
        help_phase = 0;
        game_phase = 0;
        if (Bomda.show_rekl && tek_episode == 0 && tek_btn_level > 0)
        {
        	bmd.showBanner();
        }
		System.gc();
    }
    /**
     * Builds one episode-2 task: col - 1 names from a single theme group plus one outsider, stored
     * in buffer[0..col-1]. The outsider's group is set to null, which E2_USER_ANSWER uses as the
     * right answer. hard filters groups and names by difficulty, and kff is how many group links
     * the outsider must share with the others to be a fair decoy. It returns col on success and 0
     * when the picks fail.
     */
    public int E2_FillBuffer(Canvas canvas, int col, int hard, int kff)
    {
        int ii, ii2, col_gr, col_gr_ex, r, kk, kk2;
        Group g, g2;
        Group[] gr, gr_ex;
        int[] gr_kf;
        Names n = null;
        boolean ok, can;
        
        // Picks a random theme group that is enabled for episode 2, fits the difficulty, has at
        // least col names and is not among the recent themes.
        do
        {
            r = rnd.nextInt(groups.length);
            g2 = groups[r];
            ok = g2.e2_enabled;
            if (hard == 0 && g2.hard > 1) ok = false;
            if (hard == 2 && g2.hard < 1) ok = false;
            if (g2.col_elems < col) ok = false;
            if (ok)
            {
            	for (int li=0; li<buff_zad_groups.length; li++)
            		if (buff_zad_groups[li] == g2) {ok = false; break;}
            }
        }
        while (!ok);
        // gr_ex collects groups the outsider must not belong to: the theme and its exceps2 groups.
        gr_ex = new Group[10];
        gr_ex[0] = g2; 
        col_gr_ex = 1;
        if (g2.exceps2 != null)        { // формируем из исключений2 группы исключения1
            for (ii2=0; ii2<g2.exceps2.length; ii2++)
            {
                gr_ex[ii2+1] = groups[gr_ex[0].exceps2[ii2]];
                col_gr_ex++;
            }
        }
        // gr counts, through gr_kf, in how many of the picked names each other group appears.
        gr = new Group[50];
        gr_kf = new int[50];
        col_gr = 0;
        // Draws col - 1 different names from the theme, skipping names whose link to it is not a
        // base one unless hard is 2. After 100 failed draws the attempt gives up with 0.
        for (ii=0; ii<col-1; ii++)        { // все фуфли из одной темы, достаем соотвествующие темы всех заданий
            ii2 = 0;
            do
            {
                can = true; ii2++;
                r = rnd.nextInt(gr_ex[0].names.length);
                if (hard < 2 && gr_ex[0].diff_names[r])
                    can = false;                // берем из базовых
                else
                {
                    n = gr_ex[0].names[r];
                    for (int ii3=0; ii3<ii; ii3++)
                        if (buffer[ii3].names == n)
                        {
                            can = false;
                            break;
                        }
                }
            }
            while (!can && ii2<100);
            if (ii2 >= 100) return 0;   
            buffer[ii].names = n;
            buffer[ii].state = 1;
            buffer[ii].group = gr_ex[0];
            for (ii2=0; ii2<n.groups.length; ii2++)
            {
                g = groups[n.groups[ii2]];
                can = false;
                for (kk=0; kk<col_gr; kk++)
                    if (gr[kk] == g)
                    {
                        gr_kf[kk]++;
                        can = true;
                        break;
                    }
                if (!can)   {
                    gr[col_gr] = g;
                    gr_kf[col_gr] = 1;
                    col_gr++;
                }
            }
        }
        // Removes excluded groups from the candidates. A group shared by at least col - 2 of the
        // picked names is also excluded, because an outsider from it would fit in too well. kk--
        // rechecks the entry shifted into this slot.
        for (kk=0; kk<col_gr; kk++)
        {        // исключения в каждой группе
            can = false;
            for (ii=0; ii<col_gr_ex; ii++)
            {
                if (gr_ex[ii]==gr[kk])
                {
                    can = true;
                    break;
                }
            }
            if (!can && gr_kf[kk] >= col-2)
            {
                gr_ex[col_gr_ex] = gr[kk];
                col_gr_ex++;
                can = true;
            }
            if (can)
            {
                for (ii=kk; ii<col_gr-1; ii++)
                {
                    gr[ii] = gr[ii+1];
                    gr_kf[ii] = gr_kf[ii + 1];
                }
                col_gr--;
                gr[col_gr] = null;
                gr_kf[col_gr] = 0;
                kk--;
            }
        }
        // Swaps each entry with a random one after the first, so the search below tries candidate
        // groups in a mixed order.
        if (col_gr > 1)
            for (ii=0; ii<col_gr-1; ii++)
            {
                r = rnd.nextInt(col_gr-1)+1; 
                g = gr[ii]; 
                kk = gr_kf[ii];
                gr[ii] = gr[r]; 
                gr_kf[ii] = gr_kf[r];
                gr[r] = g; 
                gr_kf[r] = kk;
            }
        for (ii=0; ii<col_gr; ii++)
        {
            g = gr[ii];
            kk = g.names.length;
            for (ii2=0; ii2<kk; ii2++)
            {
                // Shuffles the group's own name order in place, which also changes the order
                // Group.names has for later calls.
                r = rnd.nextInt(kk-1)+1;
                n = g.names[ii2];
                ok = g.diff_names[ii2];
                g.names[ii2] = g.names[r];
                g.diff_names[ii2] = g.diff_names[r];
                g.names[r] = n;
                g.diff_names[r] = ok;
            }         // перемешиваем
            for (ii2=0; ii2<kk; ii2++)
            {
                n = gr[ii].names[ii2];
                // An outsider must belong to no excluded group, must not be a recent outsider and
                // must score at least kff. The score is the sum of the counts of the candidate
                // groups it shares. For example, membership in two groups each shared by 2 picked
                // names scores 4.
                if (hard >= 2 || n.col_based_groups >= 1)
                {
                    ok = true;
                    kk2 = 0;
                    for (r=0; r<n.groups.length; r++)
                    {
                        g2= groups[n.groups[r]];
                        for (int ii3=0; ii3<col_gr_ex; ii3++)
                            if (g2 == gr_ex[ii3])       
                            {
                                ok = false;
                                break;
                            }
                        if (!ok) break;
                        for (int ii3=0; ii3<col_gr; ii3++)
                            if (g2 == gr[ii3])
                            {
                                kk2 += gr_kf[ii3];
                                break;
                            }                        
                    }
                    if (ok)
                    {
                        for (int ii3=0; ii3<buff_zad_names.length; ii3++)
                            if (buff_zad_names[ii3] == n)
                            {
                                ok = false;
                                break;
                            }
                        if (ok && kk2 >= kff)
                        {                                // found
                            // The outsider goes last; PrepareBufferAndBars shuffles the positions
                            // afterwards.
                            buffer[col-1].names = n;
                            buffer[col-1].state = 1;
                            buffer[col-1].group = null;
                            AddGroupZad(gr_ex[0]);
                            AddNamesZad(buffer[col-1].names);
                            return col;
                        }
                    }
                }
            }
        }
        // No name passed, so the caller retries with a fresh theme.
        return 0;
    }
    /**
     * Episode-2 task setup and drop-in animation. Phase 0 builds a new task and places the bars
     * above the screen, phases 1 to 36 animate them falling into their rows, and phase 1000 hands
     * over to WAIT_ANSWER.
     */
    public void GameMode_GENERATE_ZAD(Canvas canvas)
    {
    	int i, q;
    	
		if (game_phase == 0)
		{
			help_bars[0] = null;
			user_bar[0] = null;
			user_bar[1] = null;
            // Clears the whole buffer so that names from the previous task do not count as
            // duplicates in E2_FillBuffer.
            for (i=0; i<buffer.length; i++)
            {
        	    buffer[i].names = null; 
        	    buffer[i].group = null;
            }
	        
			canvas.drawColor(Color.BLACK);
			// E2_FillBuffer returns 0 on a failed attempt, so it is retried until a full task is
			// built.
			do
			{
				q = E2_FillBuffer(canvas, buffer_size, tek_btn_level / 6, tek_btn_level % 6 + 1);
			}
			while (q < buffer_size);
	        PrepareBufferAndBars();
	        for (i=0; i<col_bars; i++)
	        {
	            bars[i].x_cell = i % col_bar_x;
	            // The first col_bar_x bars go to the bottom row: with 2 rows, i below col_bar_x
	            // gives y_cell 1 and the rest give 0.
	            bars[i].y_cell = (col_bar_y-i/col_bar_x) - 1;
	            bars[i].x = off_x + bars[i].x_cell * bar_width;
	            bars[i].y = off_y - bar_height;
	            bars[i].state = BarStates.NORMAL;
	        }
	        for (i=0; i<3; i++)
	        {
	            RedrawInfoBar(canvas, i, 0, null);
	        }
	        // ra_h2 is set here for the zoom box that ZOOM_FACE scales later.
	        ra_h2 = bar_height - ra_margin_y * 2;
	        // Per-frame step for each row. Bars start at -bar_height, so the bottom row moves 2 *
	        // bar_height / 6 and the top row bar_height / 6, reaching their rows after six steps.
	        ra_dy[0] = (bar_height - bars[0].y) / 6;
	        ra_dy[1] = (0 - bars[0].y) / 6;
	        game_phase++;
	        delay = 20;
		}	
		if (game_phase > 0 && game_phase < 100)
		{
	        tmp_paint.setColor(Color.BLACK);
	        canvas.drawRect(0, 0, width, bar_height * 2, tmp_paint);
	        int arg = game_phase - 1;
	        for (i=0; i<col_bars; i++)
	        {
	        	// Bar i starts moving at frame i*3 and lands at (i+2)*3, where it snaps to its
	        	// cell and plays a knock. Later bars stay hidden until their start frame.
	        	if (arg >= i*3 && arg <= (i+2)*3)
	        	{
	        		if (arg == (i+2)*3)	
	        		{
	        			bars[i].y = bars[i].y_cell * bar_height;
	        			playSound(4, 0.1f, 0, 2);	// тук
	        		}
	        		else
			        	bars[i].y += ra_dy[1 - bars[i].y_cell];
	        	}
	        	if (arg >= i*3) canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
	        }
	        game_phase++;
	        // Ends once the last bar has landed, or after frame 36 at most.
	        if (game_phase > 36 || arg+1 == (col_bars+2)*3)
	        {
		        game_phase = 1000;
	        }
		}
		else
		if (game_phase == 1000)
		{
	        if (Bomda.show_rekl && tek_btn_level > 0)
	        {
	        	bmd.showBanner();
	        }
	        game_mode = GameModes.WAIT_ANSWER;
	        game_phase = 0;
	        delay = 500;
		}
    }
    /**
     * Episode-2 answer: the tapped bar is correct when its buffer entry has no group, which marks
     * the outsider.
     */
    public void GameMode_E2_USER_ANSWER(Canvas canvas)
    {
    	game_phase = 0;
    	if (user_bar[0].buf_elem.group == null)
    	{
			user_bar[0].state = BarStates.SELECTED;
			user_bar[0].RedrawBmp();
			canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
	        playSound(2, 1, 0, 0.5f);
	        // Rebinds the same entry without masking so that the real name shows in the zoom box,
	        // then marks it empty so the zoom redraw leaves it out.
	        user_bar[0].SetBuffElem(user_bar[0].buf_elem, false);
			user_bar[0].buf_elem.state = 0;
			game_mode = GameModes.ZOOM_FACE;
			delay = 200;
    	}
    	else
    	{
            playSound(3, 1, 0, 1.5f);
    		game_mode = GameModes.WRONG_ANSWER;
        	delay = 50;
        	user_errors--;
    	}
    }
    /**
     * Handles a tap in episode 1. A tap with no other bar selected toggles that bar's selection; a
     * tap while another bar is selected compares their groups and goes to RIGHT_ANSWER or
     * WRONG_ANSWER.
     */
    public void GameMode_USER_ANSWER(Canvas canvas)
    {
        if (tek_episode == 1) GameMode_E2_USER_ANSWER(canvas);
        else
        {
	        int i = 0;
	        game_mode = GameModes.WAIT_ANSWER;
	        game_phase = 0;
	        delay = 500;
	        boolean find = false;
	        // When the tapped bar is itself selected, the search is skipped and the tap just
	        // deselects it.
	        if (user_bar[0].state != BarStates.SELECTED)
	        {
		        for (i=0; i<col_bars; i++)
		            if (bars[i].state == BarStates.SELECTED)
		            {
		                find = true;
		                break;
		            }
	        }
	        if (!find)
	        {
	            if (user_bar[0].state == BarStates.NORMAL) 
	            {
	                user_bar[0].state = BarStates.SELECTED;
	            }
	    	    else user_bar[0].state = BarStates.NORMAL;
				user_bar[0].RedrawBmp();
				canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
		        playSound(2, 1, 0, 1);
	        }
	        else
	        {
	        	// i still holds the selected bar found by the loop.
	        	user_bar[1] = bars[i];
	        	game_phase = 0;
	            delay = 50;
	            if (bars[i].buf_elem.group == user_bar[0].buf_elem.group)
	            {
	        		user_bar[0].state = BarStates.SELECTED;
	        		user_bar[0].RedrawBmp();
	        		canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
	                playSound(2, 1, 0, 0.5f);
	                game_mode = GameModes.RIGHT_ANSWER;
	                if (Bomda.show_rekl)
	                {
	                	bmd.hideBanner();
	                }
	            }
	            else
	            {
	                playSound(3, 1, 0, 1.5f);
	                game_mode = GameModes.WRONG_ANSWER;
	        	    user_errors--;
	            }
	        }
        }
    }
    /**
     * Long-press check: once a press has lasted 0.3 s and exactly one bar is selected, that bar is
     * zoomed. The tap that started the press already selected it through USER_ANSWER.
     */
    public void GameMode_WAIT_ANSWER(Canvas canvas)
    {
		if (touch_time != 0 && System.nanoTime() - touch_time >= 300000000)
		{
	        int col = 0, nom=0;
	        for (int i=0; i<col_bars; i++)
	            if (bars[i].state == BarStates.SELECTED) {nom = i; col++;}
	        if (col==1) 
	        {
	        	user_bar[0] = bars[nom];
	        	game_mode = GameModes.ZOOM_FACE;
	        	delay = 0;
	        	game_phase = 0;
	        }
		}
    }
    /**
     * Shows one picture enlarged with its name and comment. Phase 0 computes the box layout,
     * phases 1-10 animate from the bar to the box, and phase 11 draws the box. In episode 1 the
     * box then waits for a tap or Back, which sets phase 1000; in episode 2 phases 12-17 pass on
     * their own.
     */
    public void GameMode_ZOOM_FACE(Canvas canvas)
    {
        int i, j;
        
        if (game_phase == 0)
        {
	        if (Bomda.show_rekl)
	        {
	        	bmd.hideBanner();
	        }
        	// Zooming the bar the tutorial pointed at moves the tutorial on to its last hint.
        	if (tek_episode == 0 && help_phase == 5 && help_bars[0] == user_bar[0])
        		help_phase++;
	        playSound(7, 0.7f, 0, 1); 
	        j = height - Bomda.banner_height; 
	        ra_h1 = (int)(j * 0.8f);
	        ra_margin_x = (int)(width * 0.1f);
		    ra_margin_y = (j - ra_h1) / 2;
	        ra_w1 = width - ra_margin_x * 2;
	        ra_face_margin = (int)(ra_h1 * 0.04f);
	        ra_face_height = ra_h1 - ra_face_margin * 2;
	        // Scales the picture by width to the face height, so the face area is square.
	        ra_face_scal[0] = 1.0f * ra_face_height / user_bar[0].data.bmp.getWidth();
	        ra_face_width = (int)(ra_face_scal[0] * user_bar[0].data.bmp.getWidth());
	        ra_face_y = ra_margin_y + ra_face_margin; 
	        ra_face_x[0] = ra_margin_x + ra_face_margin;
	        
	        ra_box_scal_x = 1.0f * ra_w1 / ra_box.getWidth();
	        ra_box_scal_y = 1.0f * ra_h2 / ra_box.getHeight();
	        // One tenth of the distance per frame, so the picture reaches the box at frame 10.
	        ra_dx[0] = (user_bar[0].x - ra_face_x[0]) / 10;
	        ra_dy[0] = (user_bar[0].y - ra_face_y) / 10;
	        ra_scal_delta[0] = (ra_face_scal[0] - user_bar[0].scal_x) / 10.0f;
	
	        game_phase++;
	        delay = 0;
        }
    	if (game_phase < 11)
    	{
	        j = height - Bomda.banner_height; 
	        tmp_paint.setColor(Color.BLACK);
	        canvas.drawRect(0, 0, width, j, tmp_paint);
	        for (i=0; i<col_bars; i++)
	            if (bars[i].buf_elem.state > 0)
	            	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
        	// Scale moves linearly from the bar's scale to the face scale across the same ten
        	// frames.
        	float tek_scal = user_bar[0].scal_x + ra_scal_delta[0] * game_phase;
    	    tmp_matrix.setScale(tek_scal, tek_scal);
    	    tmp_matrix.postTranslate(user_bar[0].x - ra_dx[0] * game_phase, user_bar[0].y - ra_dy[0] * game_phase);
			canvas.drawBitmap(user_bar[0].data.bmp, tmp_matrix, null);
	        game_phase++;
    	}
	    else if (game_phase == 11)
	    {
	        tmp_paint.setColor(Color.BLACK);
	        tmp_paint.setAlpha(99);							// прозрачность
	        // Three passes of alpha-99 black darken the background more than one pass would.
	        for (i=0; i<3; i++)
	        	canvas.drawRect(0, 0, width, height - Bomda.banner_height, tmp_paint);
	        float scal_x = 1.0f * ra_w1 / ra_box.getWidth();			
	        float scal_y = 1.0f * ra_h1 / ra_box.getHeight();			
	
	    	tmp_matrix.setScale(scal_x, scal_y);
	    	tmp_matrix.postTranslate(ra_margin_x, ra_margin_y);
	    	canvas.drawBitmap(ra_box, tmp_matrix, null);
	    	
	        int tw, th, tx;
	        if (width > 480) tmp_paint.setTypeface(font1);
	        else tmp_paint.setTypeface(Typeface.DEFAULT);
	        tmp_paint.setTextSize(1.0f * width / 12);	// размер шрифта в пикселях
	    	tw = ra_w1 - ra_face_width - ra_face_margin * 3;
	    	th = (ra_margin_y * 2 + ra_face_height) / 5;
	    	{
	    		tmp_matrix.setScale(ra_face_scal[0], ra_face_scal[0]);
		    	tmp_matrix.postTranslate(ra_face_x[0], ra_face_y);
		    	canvas.drawBitmap(user_bar[0].data.bmp, tmp_matrix, null);
		    	tx = ra_margin_x + ra_face_width + ra_face_margin * 2;
	            // Names without a space are drawn on one taller line; names split by SetBuffElem
	            // use two lines.
	            if (user_bar[0].str[1] == null)
	            {
	                DrawStringInRect(canvas, tx, ra_face_y, tx + tw, ra_face_y + th * 2, user_bar[0].str[0], Color.WHITE, Color.BLACK);
	            }
	            else
	            {
	            	for (j=0; j<2; j++)
	            		DrawStringInRect(canvas, tx, ra_face_y + j*th, tx + tw, ra_face_y + th + j*th, 
	            				user_bar[0].str[j], Color.WHITE, Color.BLACK);
	            }

                if (user_bar[0].data.comment != null)
                {
                    tmp_paint.setTextSize(1.0f * width / 30);	// размер шрифта в пикселях
	                tmp_paint.setColor(Color.DKGRAY);
	                tmp_paint.setTextScaleX(1);
                    int tmp_y2 = ra_margin_y + ra_face_margin + ra_face_height / 2;
                    DrawTextInRect(tmp_paint, canvas, ra_margin_x + ra_face_margin * 2 + ra_face_width, tmp_y2, width - ra_margin_x - ra_face_margin, tmp_y2 + ra_face_margin * 7, user_bar[0].data.comment);
                }
	    	}
	    	delay = 1000;
	    	game_phase++;
            RedrawInfoBar(canvas, 1, 0, msg4[language]);
	    }
	    else if (game_phase > 11 && game_phase < 18 && tek_episode == 1)
	    {
	        game_phase++;
	        if (game_phase == 18) game_phase = 1000;
	    }
	    else
	    	if (game_phase == 1000)
	    	{
	            playSound(2, 0.4f, 0, 0.5f);
                RedrawInfoBar(canvas, 1, 0, null);
				user_bar[0].state = BarStates.NORMAL;
				user_bar[0].RedrawBmp();
		        j = height - Bomda.banner_height;
		        tmp_paint.setColor(Color.BLACK);
		        canvas.drawRect(0, 0, width, j, tmp_paint);
		        for (i=0; i<col_bars; i++)
		            if (bars[i].buf_elem.state > 0)
		            	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
	        	// Episode 1 returns to play; episode 2 counts the task as solved and either wins
	        	// or builds the next task.
	        	if (tek_episode == 0)
	        	{
			        if (Bomda.show_rekl && tek_btn_level > 0)
			        {
			        	bmd.showBanner();
			        }
			        game_mode = GameModes.WAIT_ANSWER;
			        game_phase = 0;
			        delay = 500;
	        	}
	        	else
	        	{
	        		user_words--;
			        if (user_words < 1)
			        {
				        canvas.drawColor(Color.BLACK);
			        	game_mode = GameModes.LEVEL_WIN;
			        	game_phase = 0;
			        	delay = 0;
			        }
			        else
			        {
				        tmp_paint.setColor(Color.BLACK);
				        j = height - Bomda.banner_height; 
			            canvas.drawRect(0, 0, width, j, tmp_paint);
				        tmp_paint.setTextSize(1.0f * width / 5);	// размер шрифта в пикселях
			            game_mode = GameModes.GENERATE_ZAD;
			            game_phase = 0;
			            delay = 0;
			        }
	        	}
	    	}
    }
	/**
	 * Breaks str at spaces into lines no wider than width and returns the text unsplit when that
	 * fails (no space, or more than 10 lines needed). For example, "ab cd ef gh" with room for two
	 * letters gives cut positions 2, 2, 2, summed to 2, 4, 6, and lines "ab", "cd", "ef", "gh".
	 */
	public String[] DivString(Paint paint, String str, int width)
	{
		float tw = GetTextWidth(paint, str);
		if (tw <= width) return new String[]{str}; 
		String tmp_str;
		int i, pos_space, div[] = new int[10], div_len = 0;
		if (str.indexOf(' ') < 0) return new String[]{str};
		String tstr = str;
		do
		{
			tmp_str = tstr;
			pos_space = tmp_str.length();
			do
			{
				// Searches backwards from the current cut for the last space that makes the line
				// fit.
				pos_space = tmp_str.lastIndexOf(' ', pos_space);
				if (pos_space == -1) return new String[]{str}; 
				tmp_str = tstr.substring(0, pos_space);
				tw = GetTextWidth(paint, tmp_str);
			}
			while (tw > width);
			div[div_len] = pos_space;
			div_len++;
			if (div_len >= 10) return new String[]{str}; 
			tstr = tstr.substring(pos_space + 1);
			tw = GetTextWidth(paint, tstr);
		}
		while (tw > width);
		if (div_len == 0) return new String[]{str}; 
		// The stored cuts are relative to each remainder, so they are summed into positions in
		// str; the +i below skips the i spaces dropped at earlier cuts.
		for (i=1; i<div_len; i++)
			div[i] += div[i-1];
		String[] res = new String[div_len+1];
		for (i=0; i<div_len; i++)
		{
			if (i == 0) res[i] = str.substring(0, div[i]);
			else res[i] = str.substring(div[i-1]+i, div[i]+i);
		}
		res[div_len] = str.substring(div[div_len-1]+i);
		return res;
	}
	/**
	 * Spreads col text baselines evenly over height. For example, height 100 with 2 lines of size
	 * 20 gives gaps of (100 - 40) / 3 = 20 and baselines 40 and 80.
	 */
	public int[] CalcHeights(float height, int col, float text_size)
	{
		int[] res = new int[col];
		float h_ = (height - col * text_size) / (col + 1);
		for (int i=0; i<col; i++)
			res[i] = (int)((i + 1) * h_ + (i + 1) * text_size);
		return res;
	}
	/**
	 * Centres each wrapped line horizontally; 0.75 of the text size stands in for the glyph height
	 * when spacing lines.
	 */
	public void DrawTextInRect(Paint tmp_paint, Canvas canvas, int x1, int y1, int x2, int y2, String str)
{
    int wid, dx;
    float tw;
	float ts = 0.75f * tmp_paint.getTextSize();
	wid = x2 - x1;
	String[] ss = DivString(tmp_paint, str, wid);
	int[] hs = CalcHeights(y2-y1, ss.length, ts);
	for (int i=0; i<ss.length; i++)
	{
    	tw = GetTextWidth(tmp_paint, ss[i]);
    	dx = (int)(wid - tw) / 2;
        canvas.drawText(ss[i], x1 + dx, y1 + hs[i], tmp_paint);
	}
}
	/**
	 * A '/' in a group description marks a two-line caption; the second entry is null when there
	 * is none.
	 */
	public String[] GroupToStrings(Group g)
	{
		String[] res = new String[2];
		String tmp_str = g.descr;
		int p = tmp_str.indexOf('/');
		if (p < 0)
		{
			res[0] = tmp_str;
			res[1] = null;
		}
		else
		{
			res[0] = tmp_str.substring(0, p);
			res[1] = tmp_str.substring(p + 1);
		}
		return res;
	}
    /**
     * Episode-1 pair result. Phase 0 lays out two boxes and marks both cards used, phases 1-10 fly
     * the pictures into the boxes, phase 11 draws names and comments, and phases 12 onward type
     * the shared group name one letter per frame. Phase 300 clears the pair and decides between
     * win, falling bars or more play.
     */
    public void GameMode_RIGHT_ANSWER(Canvas canvas)
    {
        int i, j, p; 
        float scal_x, scal_y;
        
        if (game_phase == 0)
        {
	        if (help_phase == 6) help_phase++;
            RedrawInfoBar(canvas, 1, 0, msg4[language]);
	        playSound(7, 0.7f, 0, 1); 
	        j = height - Bomda.banner_height; 
	        // Puts the left-hand bar first so each picture flies to the box on its own side.
	        if (user_bar[0].x_cell > user_bar[1].x_cell)
	        {
	            Bar tmp_bar = user_bar[0];
	            user_bar[0] = user_bar[1];
	            user_bar[1] = tmp_bar;
	        }
	        ra_str = GroupToStrings(user_bar[0].buf_elem.group); 
	        ra_h1 = (int)(j * 0.6f);
	        ra_h2 = (int)(j * 0.34f);
	        ra_margin_x = (int)(width * 0.02f);
		    ra_margin_y = (j - ra_h1 - ra_h2) / 3;
	        ra_w1 = (width - ra_margin_x * 3) / 2;
	        ra_face_margin = (int)(ra_h1 * 0.04f);
	        ra_face_height = (int)(ra_h1 * 0.7f - ra_face_margin * 2);
	        for (i=0; i<2; i++)
	        {
	        	ra_face_scal[i] = 1.0f * ra_face_height / user_bar[i].data.bmp.getHeight();
	        }
	        ra_face_width = ra_face_height;
	        ra_face_y = ra_margin_y + ra_face_margin; 
	        ra_face_x[0] = ra_margin_x + ra_w1 - ra_face_margin - ra_face_width;
	        ra_face_x[1] = ra_margin_x * 2 + ra_w1 + ra_face_margin;
	        ra_box_scal_x = 1.0f * (width - ra_margin_x * 2) / ra_box.getWidth();
	        ra_box_scal_y = 1.0f * ra_h2 / ra_box.getHeight();
	        for (i=0; i<2; i++)
	        {
		        ra_dx[i] = (user_bar[i].x - ra_face_x[i]) / 10;
		        ra_dy[i] = (user_bar[i].y - ra_face_y) / 10;
	        }		    
	        for (i=0; i<2; i++)            ra_scal_delta[i] = (ra_face_scal[i] - user_bar[i].scal_x) / 10.0f;
	        
	        // Marked empty here so the background redraw in the next frames leaves the pair out.
	        user_bar[0].buf_elem.state = 0;
	        user_bar[1].buf_elem.state = 0;
	        delay = 0;
	        game_phase++;
        }
    	if (game_phase < 11)
    	{
	        j = height - Bomda.banner_height; 
	        tmp_paint.setColor(Color.BLACK);
	        canvas.drawRect(0, 0, width, j, tmp_paint);
	        for (i=0; i<col_bars; i++)
	            if (bars[i].buf_elem.state > 0)
	            	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
			for (i=0; i<2; i++)
			{
	        	float tek_scal = user_bar[i].scal_x + ra_scal_delta[i] * game_phase;
	    	    tmp_matrix.setScale(tek_scal, tek_scal);
	    	    tmp_matrix.postTranslate(user_bar[i].x - ra_dx[i] * game_phase, user_bar[i].y - ra_dy[i] * game_phase);
				canvas.drawBitmap(user_bar[i].data.bmp, tmp_matrix, null);
			}
	        game_phase++;
    	}
	    else if (game_phase == 11)
	    {
	        tmp_paint.setColor(Color.BLACK);
	        tmp_paint.setAlpha(99);
	
	        for (p=0; p<3; p++)
	        	canvas.drawRect(0, 0, width, height - Bomda.banner_height, tmp_paint);
	        scal_x = 1.0f * ra_w1 / ra_box.getWidth();			
	        scal_y = 1.0f * ra_h1 / ra_box.getHeight();			
	        tmp_matrix.setScale(scal_x, scal_y);
	        tmp_matrix.postTranslate(ra_margin_x, ra_margin_y);
	        canvas.drawBitmap(ra_box, tmp_matrix, null);
	        tmp_matrix.setScale(scal_x, scal_y);
	        tmp_matrix.postTranslate(ra_margin_x * 2 + ra_w1, ra_margin_y);
	        canvas.drawBitmap(ra_box, tmp_matrix, null);
	        
	        int tw2, th, tmp_x, tmp_x2;
	        tw2 = ra_w1 - ra_face_margin * 2;
	        th = ra_face_height / 5;
	        int tmp_y = ra_margin_y + ra_face_margin * 2 + ra_face_height;
	        if (width > 480) tmp_paint.setTypeface(font1);
	        else tmp_paint.setTypeface(Typeface.DEFAULT);
	        for (p=0; p<2; p++)
	        {
	    		tmp_matrix.setScale(ra_face_scal[p], ra_face_scal[p]);
		    	tmp_matrix.postTranslate(ra_face_x[p], ra_face_y);
		    	canvas.drawBitmap(user_bar[p].data.bmp, tmp_matrix, null);
		    	if (p == 0)
		    	{
		        	tmp_x = ra_margin_x + ra_face_margin;
		        	tmp_x2 = tmp_x;
		    	}
		    	else
		    	{
		    		tmp_x2 = width - ra_margin_x - tw2 - ra_face_margin;
		        	tmp_x = tmp_x2 + ra_face_width + ra_face_margin;
		    	}
	            tmp_paint.setColor(Color.BLACK);
	            tmp_paint.setTextSize(1.0f * width / 23);	// размер шрифта в пикселях
	            tmp_paint.setTextScaleX(1);
	            if (user_bar[p].str[1] == null)
	            	DrawStringInRect(canvas, tmp_x, ra_margin_y + ra_face_margin, tmp_x + tw2 - ra_face_width - ra_face_margin, ra_margin_y + ra_face_margin + th * 2,
	            			user_bar[p].str[0], Color.BLACK, Color.BLACK);
	            else
	            {
	            	for (int jj=0; jj<2; jj++)
	            		DrawStringInRect(canvas, tmp_x, ra_margin_y + ra_face_margin + jj*th, tmp_x + tw2 - ra_face_width - ra_face_margin, ra_margin_y + ra_face_margin + th + jj*th, 
	            				user_bar[p].str[jj], Color.BLACK, Color.BLACK);
	            }
                if (user_bar[p].data.comment != null)
                {
                    tmp_paint.setColor(Color.DKGRAY);
                    tmp_paint.setTextSize(1.0f * width / 30);	// размер шрифта в пикселях
                    tmp_paint.setTextScaleX(1);
                    int tmp_y2 = ra_margin_y + ra_h1 - ra_face_margin;
                    DrawTextInRect(tmp_paint, canvas, tmp_x2, tmp_y, tmp_x2 + tw2, tmp_y2, user_bar[p].data.comment);
                }
	        }
            // The typing runs for as many frames as the longer caption line has letters.
            ra_text_len = ra_str[0].length();
            if (ra_str[1] != null && ra_text_len < ra_str[1].length()) ra_text_len = ra_str[1].length();
            tmp_paint.setTypeface(font1);
        	delay = 200;
	        game_phase++;
        }
        else if (game_phase > 11 && game_phase < 280)
        {
	        playSound(2, 0.1f, 0, 2);
        	delay = 20;
	        int len = game_phase - 11;
	        j = height - Bomda.banner_height;
	        String s0;
	        if (len < ra_str[0].length()) s0 = ra_str[0].substring(0, len);
	        else s0 = ra_str[0];
    	    tmp_matrix.setScale(ra_box_scal_x, ra_box_scal_y);
    	    tmp_matrix.postTranslate(ra_margin_x, j - ra_margin_y - ra_h2);
	        canvas.drawBitmap(ra_box, tmp_matrix, null);
	        if (ra_str[1] == null)
	        {
    	        tmp_paint.setTextSize(1.0f * width / 7);	// размер шрифта в пикселях
    	        DrawStringInRect(canvas, ra_margin_x, j - ra_margin_y - ra_h2, width - ra_margin_x, j - ra_margin_y, s0, Color.WHITE, Color.BLUE);
	        }
	        else
	        {
    	        tmp_paint.setTextSize(1.0f * width / 12);	// размер шрифта в пикселях
    	        String s1;
	            if (len < ra_str[1].length()) s1 = ra_str[1].substring(0, len);
	            else s1 = ra_str[1];
    	        DrawStringInRect(canvas, ra_margin_x, j - ra_margin_y - ra_h2, width - ra_margin_x, j - ra_margin_y - ra_h2/2, s0, Color.WHITE, Color.BLUE);
    	        DrawStringInRect(canvas, ra_margin_x, j - ra_margin_y - ra_h2/2, width - ra_margin_x, j - ra_margin_y, s1, Color.WHITE, Color.BLUE);
    	        
	        }
	        game_phase++;
	        if (len >= ra_text_len)
	        {
	        	delay = 1000;
	        	game_phase = 290;
	        }
        }
        else if (game_phase > 280 && game_phase < 300) game_phase++;
        else if (game_phase == 300)
        {
			// Clearing makes cards above fall and may refill these bars from the reserve, which is
			// why CheckFalls follows.
			user_bar[0].Clear();
			user_words--;
			user_bar[1].Clear();
			user_words--;
            RedrawInfoBar(canvas, 1, 0, null);
            tmp_paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, width, height - Bomda.banner_height, tmp_paint);
            for (p=0; p<col_bars; p++)
                if (bars[p].buf_elem.state > 0)
	            	canvas.drawBitmap(bars[p].bmp, bars[p].x, bars[p].y, null);
            RedrawInfoBar(canvas, 2, 0, null);
            
	        if (user_words < 1)
	        {
	        	game_mode = GameModes.LEVEL_WIN;
	        	game_phase = 0;
	        	delay = 0;
		        return;
	        }
            if (CheckFalls())
            {
                for (p=0; p<col_bars; p++)
                    bars[p].vel = 0;
                BuildZBars();
                game_mode = GameModes.FALLS;
                // Falling speeds up faster on taller bars, for example 2 pixels per frame per
                // frame for 100-pixel bars.
                acceleration = bar_height / 50;
                if (acceleration < 1) acceleration = 1; 
                game_phase = 0;
                delay = 10;
            }
            else
            {
		        if (Bomda.show_rekl && tek_btn_level > 0)
		        {
		        	bmd.showBanner();
		        }
		        game_mode = GameModes.WAIT_ANSWER;
		        game_phase = 0;
		        delay = 500;
            }
        }
    }
    /**
     * Shown when episode 2 is lost: blinks a red tint over every card except the outsider and
     * shows the group name on even frames, then passes to LEVEL_LOSE. OnTouch sets phase 20 to
     * skip ahead.
     */
    public void GameMode_E2_SHOW_RIGHT(Canvas canvas)
    {
        int i;
        
        if (game_phase == 0)
        {
            playSound(6, 0.5f, 0, 0.6f); 
            delay = 700;
        }
        if (game_phase < 9)
        {
        	String str_gr = null;
        	int n = -1;
	        tmp_paint.setColor(Color.BLACK);
	        tmp_paint.setAlpha(255);				// прозрачность
	        canvas.drawRect(0, 0, width, bar_height/2, tmp_paint);
	        tmp_paint.setColor(Color.RED);
	        tmp_paint.setAlpha(99);				// прозрачность
	        for (i=0; i<col_bars; i++)
	        {
		        // One pass finds both the theme caption, from any grouped card, and the outsider's
		        // index.
		        if (bars[i].buf_elem.group != null) str_gr = bars[i].buf_elem.group.descr;
		        else n = i;
	            if (bars[i].buf_elem.state > 0)
	            {
	            	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
			        if (game_phase % 2 == 0 && n != i)
		            	canvas.drawRect(bars[i].x, bars[i].y, bars[i].x + bar_width, bars[i].y + bar_height, tmp_paint);
	            }
	        }
	        if (game_phase % 2 == 0)
	        {
    		    tmp_paint.setTextSize(bar_height / 2);	// размер шрифта в пикселях
    		    DrawStringInRect(canvas, 0, 0, width, bar_height / 2, str_gr, Color.DKGRAY, Color.WHITE);
	        }
	        game_phase++;
        }
        // Phases 9-11 add a short pause before LEVEL_LOSE.
        if (game_phase>=9) game_phase++;
        if (game_phase >= 12)
        {
        	tmp_paint.reset();
        	game_mode = GameModes.LEVEL_LOSE;
        	game_phase = 0;
        	delay = 0;
        }
    }
    /**
     * Wrong answer. Phases 0-3 blink the error counter and the chosen bars red and normal twice.
     * Phase 4 ends the level when no errors are left. Otherwise episode 1 returns to play, and
     * episode 2 drops the wrong card off the bottom in phase 5.
     */
    public void GameMode_WRONG_ANSWER(Canvas canvas)
    {
        BarStates bs;
        int i;

        if (game_phase < 4)
        {
            if (game_phase % 2 == 0) 
            {
            	RedrawInfoBar(canvas, 0, Color.RED, null);
                bs = BarStates.WRONG;
            }
            else 
            {
	            RedrawInfoBar(canvas, 0, 0, null);
                bs = BarStates.NORMAL;
            }
	        for (i=0; i<2; i++)
	        if (user_bar[i] != null)
	        {
	            user_bar[i].state = bs;
	            user_bar[i].RedrawBmp();
	            canvas.drawBitmap(user_bar[i].bmp, user_bar[i].x, user_bar[i].y, null);
	        }
	        game_phase++;
        }
        if (game_phase == 4)
        {
        	if (user_errors < 1) 
        	{
        		if (tek_episode == 0) game_mode = GameModes.LEVEL_LOSE;
        		else if (tek_episode == 1) game_mode = GameModes.E2_SHOW_RIGHT;
	        	game_phase = 0;
	        	delay = 0;
	        	return;
        	}
        	// Finds the card directly below the wrong one (larger y_cell), which must be redrawn
        	// because the erase rectangle passes over it, and sets the card directly above to fall
        	// into the gap.
        	if (tek_episode == 1)
        	{
        		game_phase++;
                // Ten equal steps to the bottom edge of the screen.
                ra_dy[0] = (height - user_bar[0].y) / 10;
        		user_bar[1] = null;
        		for (i=0; i<col_bars; i++)
        			if (bars[i] != user_bar[0])
        				if (bars[i].buf_elem.state == 2 && bars[i].x_cell == user_bar[0].x_cell) 
        				{
        					if (bars[i].y_cell - 1 == user_bar[0].y_cell) 
                				user_bar[1] = bars[i];
        					if (bars[i].y_cell + 1 == user_bar[0].y_cell) 
        						bars[i].state = BarStates.FALL;
        				}
    	        delay = 10;
        		return;
        	}
        	else
        	{
        		game_mode = GameModes.WAIT_ANSWER;
                game_phase = 0;
                delay = 500;
        	}
        }
    	if (game_phase == 5)
    	{
            tmp_paint.setColor(Color.BLACK);
	        canvas.drawRect(user_bar[0].x, user_bar[0].y, user_bar[0].x + bar_width, user_bar[0].y + bar_height, tmp_paint);
	        user_bar[0].y += ra_dy[0];
	        if (user_bar[1] != null)
        		canvas.drawBitmap(user_bar[1].bmp, user_bar[1].x, user_bar[1].y, null);
	        // The card is still drawn while inside the play area; once past it, the card is marked
	        // empty and play resumes.
	        if (user_bar[0].y < height - Bomda.banner_height)
	        {
	        	canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
	        	
	        }
	        else
	        {
	            if (CheckFalls())
	            {
	                for (int p=0; p<col_bars; p++)
	                    bars[p].vel = 0;
	                BuildZBars();
	                game_mode = GameModes.FALLS;
	                acceleration = bar_height / 50;
	                if (acceleration < 1) acceleration = 1; 
	                game_phase = 0;
	                delay = 10;
	            }
	            else
	            {
			        game_mode = GameModes.WAIT_ANSWER;
			        game_phase = 0;
			        delay = 500;
	            }
        	    user_bar[0].buf_elem.state = 0;
        	    user_bar[1] = null;
	        }
            for (i=0; i<3; i++)
                RedrawInfoBar(canvas, i, 0, null);
    	}
    }
    /**
     * Collects the live falling bars and bubble-sorts them by y descending, so FALLS moves the
     * lowest first and a bar can land on one that has just settled below it.
     */
    public void BuildZBars()
    {
        col_z_bars = 0;
		for (int i=0; i<col_bars; i++)
        if (bars[i].state == BarStates.FALL && bars[i].buf_elem.state > 0)
          {
            z_bars[col_z_bars] = i;
            col_z_bars++;
        }
        for (int j=0; j<col_z_bars-1; j++)
        	for (int i=0; i<col_z_bars-1; i++)
        if (bars[z_bars[i]].y < bars[z_bars[i+1]].y) // сортировка по убыванию координаты у 
        {
            int tmp = z_bars[i];
            z_bars[i] = z_bars[i + 1];
            z_bars[i+1] = tmp;
        }
    }
    /**
     * Tutorial for level index 0, called from the run loop on every 500 ms wait in WAIT_ANSWER, so
     * the outline blinks on alternate calls. Episode 1 points out matching pairs, then a bar to
     * long-press, then a final hint that ends once a pair is matched. Episode 2 marks the outsider
     * on the first three tasks.
     */
    public void DoHelp(Canvas canvas)
    {
        int i, r;
        if (help_phase <= 6)
        {
        	if (tek_episode == 0)
        	{
	        	if (help_phase <= 3)
	        	{
	        		// At phase 0 the pair is reset so that a new pair is picked.
	        		if (help_phase == 0) { help_bars[0] = null; help_bars[1] = null; }
	        		if (help_bars[0] == null || help_bars[1] == null)
	            {
		            do
		            {
		            	r = rnd.nextInt(col_bars);
		            }
		            while (bars[r].buf_elem.state < 1);
		            help_bars[0] = bars[r]; 
		            // Finds a live partner that shares the first bar's group.
		            for (r=0; r<col_bars; r++)
		                if (help_bars[0] != bars[r] && bars[r].buf_elem.state > 0)
		                  if (bars[r].buf_elem.group == help_bars[0].buf_elem.group)
		                    break;
		            help_bars[1] = bars[r];
		            help_msg = msg1[language];
		            help_phase++;
	            }
		        // When the first highlighted card has been cleared, the pair is dropped so the
		        // next call picks another.
		        if (help_bars[0].buf_elem.state < 1 || help_bars[0].buf_elem.state < 1) 
		        {
		            help_bars[0] = null;
		            help_bars[1] = null;
		            return;
		        }
	        	}
	            if (help_phase == 4) 
	            {
		            do
		            {
		                r = rnd.nextInt(col_bars);
		            }
		            while (bars[r].buf_elem.state < 1);
		            help_bars[0] = bars[r];
		            help_bars[1] = null;
		            help_msg = msg2[language];
		            help_phase++;
	            }
	            // If the card to press has gone, phase 4 is restored to pick another.
	            if (help_phase == 5)
	            {
	            	if (help_bars[0] == null || help_bars[0].buf_elem.state < 1)
	                {
	                    help_phase = 4;
	                    return;
	                }
	            }
	            // Phase 6 is reached from ZOOM_FACE and left from RIGHT_ANSWER, which moves to 7
	            // and ends the tutorial.
	            if (help_phase == 6)
	            {
		            help_bars[0] = null;
		            help_msg = msg3[language];
	            }
        	}
            else if (tek_episode == 1)
            {
	        	if (help_phase <= 3)
	        	{
	        		if (help_bars[0] == null)
	        		{
	        			// Finds the outsider, which is the card with a null group.
	        			for (i=0; i<col_bars; i++)
	        				if (bars[i].buf_elem.group == null)
	        					break;
	        			help_bars[0] = bars[i];
	        			help_bars[1] = null;
			            help_msg = msg5[language];
	        			help_phase++;
	        		}
	        	}
	        	if (help_phase == 4)
	        	{
	            	help_bars[0] = null;
	        	}
            }
	        if (help_blink)
	        {
	        	int p;
		        tmp_paint.setColor(Color.RED);
		        int lw = 6;
		        tmp_paint.setStyle(Paint.Style.STROKE);
		        tmp_paint.setStrokeWidth(lw);
		        for (p=0; p<help_bars.length; p++)
		        if (help_bars[p] != null)
		        	canvas.drawRect(help_bars[p].x + lw, help_bars[p].y + lw, help_bars[p].x + bar_width - lw, help_bars[p].y + bar_height - lw, tmp_paint);
		        tmp_paint.setStrokeWidth(0);
		        tmp_paint.setStyle(Paint.Style.FILL);
		        RedrawInfoBar(canvas, 1, 0, help_msg);
	        }
	        else
	        {
	            for (int p=0; p<2; p++)
	                if (help_bars[p] != null && help_bars[p].state != BarStates.SELECTED)
	                    canvas.drawBitmap(help_bars[p].bmp, help_bars[p].x, help_bars[p].y, null);
	            RedrawInfoBar(canvas, 1, 0, "");
	        }
        	help_blink = !help_blink;
        }			                
    }
    /**
     * Moves each falling bar down with growing speed, erasing the strip it leaves. A bar stops on
     * a resting live bar in its column or at the grid bottom, and snaps to a whole cell. For
     * example, with 100-pixel bars a stop at y 257 snaps to cell 2, y 200.
     */
    public void GameMode_FALLS(Canvas canvas)
    {
        int j, i, need_z_rebuild = 0;

	    for (int i3=0; i3<col_z_bars; i3++)
        {
		    i = z_bars[i3];
            bars[i].vel += acceleration;
            tmp_paint.setColor(Color.BLACK);
            canvas.drawRect(bars[i].x, bars[i].y, bars[i].x + bar_width, bars[i].y + bars[i].vel * 2, tmp_paint);
            bars[i].y += bars[i].vel;
            for (j=0; j<col_bars; j++)
            {
                if (bars[j].state == BarStates.NORMAL && bars[j].buf_elem.state > 0)
                    if (bars[j].x_cell == bars[i].x_cell)
                        if (bars[i].y + bar_height >= bars[j].y)
                            bars[i].state = BarStates.NORMAL;
                if (bars[i].y + bar_height >= bar_height * col_bar_y)
                    bars[i].state = BarStates.NORMAL; 
                if (bars[i].state == BarStates.NORMAL)
                {
                    bars[i].y_cell = bars[i].y / bar_height;
                    bars[i].y = bars[i].y_cell * bar_height;
                    need_z_rebuild = 1;
                    break;
                }
            }
            canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
        }
        if (need_z_rebuild != 0)
            playSound(4, 1, 0, 1.5f);	// тук
        // Back to waiting once nothing falls; after a landing, the order is rebuilt because the
        // set of falling bars changed.
        if (!CheckFalls()) 
        {
	        if (Bomda.show_rekl && tek_btn_level > 0)
	        {
	        	bmd.showBanner();
	        }
	        game_mode = GameModes.WAIT_ANSWER;
	        game_phase = 0;
	        delay = 500;
        }
        else if (need_z_rebuild != 0) BuildZBars();
    }
    /**
     * Scores and animates the win. Phase 0 awards stars from the share of errors left, saves them
     * and unlocks the next level. Phases 0-19 grow the banner text, phase 20 draws dimmed star
     * slots, phases 21-23 light one star each, and phase 24 returns to the level menu.
     */
    public void GameMode_LEVEL_WIN(Canvas canvas)
    {
    	int i, 
            proc;		// процент ошибок
    	
        if (game_phase == 0)
        {
            if (sound != 0) sounds.play(idSound[5], 0.2f, 0.2f, 0, 0, 1);
            // For example, 5 of 7 errors left is 71% and 3 stars, 3 left is 42% and 2 stars, and 1
            // left is 14% and 1 star.
            proc = (int)(100.0f * user_errors / start_errors);
            tek_stars = 1;
            if (proc>33 && proc<=66) tek_stars = 2;
            if (proc>66) tek_stars = 3;
            
            toast_text = null;
            // The first win of episode-1 level 6 (index 5) unlocks level 7, which opens episode 2,
            // so the notice is shown then.
            if (tek_episode == 0 && tek_btn_level == 5 && levels[tek_episode][tek_btn_level].state < 1)
            {
            	toast_text = msg6[language];
            }
            
            SharedPreferences.Editor editor = settings.edit();
            // A replay saves its stars only when it beats the stored score.
            if (levels[tek_episode][tek_btn_level].state < tek_stars)
            {
                levels[tek_episode][tek_btn_level].state = tek_stars;
                editor.putInt(lvl_pref[tek_episode] + String.valueOf(tek_btn_level), levels[tek_episode][tek_btn_level].state); 
            }
            if (tek_btn_level < levels[tek_episode].length - 1 && levels[tek_episode][tek_btn_level + 1].state < 0)
            {
                levels[tek_episode][tek_btn_level + 1].state = 0;
                editor.putInt(lvl_pref[tek_episode] + String.valueOf(tek_btn_level + 1), levels[tek_episode][tek_btn_level + 1].state); 
            } 
            editor.commit();

            if (Bomda.show_rekl)
            {
            	bmd.hideBanner();
            }
            
            tmp_paint.setTypeface(font1); 
            ra_w1 = (int)(width * 0.8f);
            ra_margin_x = (width - ra_w1) / 2;
        }
        if (game_phase < 20)
    	{
    		// Text size grows from width / 100 at phase 0 to width / 5 at phase 19, with frames
    		// getting faster (delay 100 - 4 * phase).
    		tmp_paint.setTextSize(1.0f * width / 5 / (20 - game_phase));	// размер шрифта в пикселях
    		ra_h1 = (int)(1.2f * tmp_paint.getTextSize());
    		ra_margin_y = height / 2 - ra_h1;
            canvas.drawColor(Color.BLACK);
    	    DrawStringInRect(canvas, ra_margin_x, ra_margin_y, 
    	    		ra_margin_x + ra_w1, ra_margin_y + ra_h1, win_str[language], Color.WHITE, color_bar_info);
    	    game_phase++;
    	    delay = 100 - game_phase * 4;
    	}
		if (game_phase == 20)
		{
    		ra_face_scal[0] = 1.0f * ra_h1 / bmp_star.getHeight();
            ra_face_width = (int)(ra_face_scal[0] * bmp_star.getWidth());
    		ra_face_margin = (ra_w1 - ra_face_width * 3) / 4;
    		
            ra_face_y = height / 2;
            for (i=0; i<3; i++)
            {
            	ra_face_x[i] = ra_margin_x + ra_face_margin * (i+1) + ra_face_width * i;
        	    tmp_matrix.setScale(ra_face_scal[0], ra_face_scal[0]);
        	    tmp_matrix.postTranslate(ra_face_x[i], ra_face_y);
        	    canvas.drawBitmap(bmp_star, tmp_matrix, null);
            }
            tmp_paint.setColor(Color.BLACK);
            tmp_paint.setAlpha(99);							// прозрачность
            for (i=0; i<3; i++)
            	canvas.drawRect(ra_face_x[0], ra_face_y, width, height, tmp_paint);
    	    game_phase++;
    	    delay = 1000;
    	    return;
		}
		if (game_phase > 20 && game_phase < 24)
		{
	        playSound(4, 1, 0, 0.5f);	// тук
		    i = game_phase - 21;
        	ra_face_x[i] = ra_margin_x + ra_face_margin * (i+1) + ra_face_width * i;
    	    tmp_matrix.setScale(ra_face_scal[0], ra_face_scal[0]);
    	    tmp_matrix.postTranslate(ra_face_x[i], ra_face_y);
    	    canvas.drawBitmap(bmp_star, tmp_matrix, null);
        	game_phase++;
        	// Stops after tek_stars stars have been lit.
        	if (i >= tek_stars - 1) game_phase = 24;
    	    delay = 500;
		}
		else if (game_phase == 24)
		{
        	game_mode = GameModes.MENU_LEVELS;
        	game_phase = 0;
        	delay = 1000;
            if (Bomda.show_rekl && tek_btn_level > 1)
            {
            	bmd.showFullScreen();
            }
		}
    }
    /**
     * Loss animation: all live cards turn red, small random batches start falling every 100 ms of
     * accumulated delay, and when the last card leaves the screen FAIL is shown for two seconds
     * before returning to the level menu.
     */
    public void GameMode_LEVEL_LOSE(Canvas canvas)
    {
        int i, j;
        
        if (game_phase != 2)
        {
	        if (game_phase == 0)
	        {
	            if (tek_episode == 0) playSound(6, 0.5f, 0, 1); 
		        if (Bomda.show_rekl)
		        {
		        	bmd.hideBanner();
		        }
	            delay = 10;
	            // Starts above 100 so that the first batch falls on the very first frame.
	            delay_fall = 1100;
	            game_phase++;
	            acceleration = height / 100;
	            if (acceleration < 1) acceleration = 1; 
                j = 0;
	            for (i=0; i<col_bars; i++)
	                if (bars[i].buf_elem.state > 0)
	                {
	                	bars[i].state = BarStates.WRONG;
	                	bars[i].RedrawBmp();
	                	j++;
	                }
	            // About one sixth of the cards drop per batch, for example 7 of 45, and at least
	            // one.
	            cols_to_fall = j / 6;
	            if (cols_to_fall == 0) cols_to_fall = 1; 
	        }
	        delay_fall += delay;
	        if (delay_fall > 100)
	        {
	            delay_fall = 0;
	            int[] bars_ndx = new int[MAX_COL_BARS];
	            j = 0;
	            for (i=0; i<col_bars; i++)
	                if (bars[i].buf_elem.state > 0 && bars[i].state != BarStates.FALL)
	                {
                        bars_ndx[j] = i;
                        j++;
	                }
	            // Swaps random entries into the front of the list, which supplies the batch.
	            for (i=0; i<j; i++)
	            {
	                int n = rnd.nextInt(j), tmp;
	                tmp = bars_ndx[n];
	                bars_ndx[n] = bars_ndx[0];
	                bars_ndx[0] = tmp;
	            }
	            int to = Math.min(j, cols_to_fall);
	            if (to > 0)
	            {
		            for (i=0; i<to; i++)
		            {
	                    int n = bars_ndx[i];
	                    bars[n].state = BarStates.FALL;
	                    bars[n].vel = 0;
		            }
	            }
	        }
	        canvas.drawColor(Color.BLACK);
	        for (i=0; i<col_bars; i++)
	            if (bars[i].buf_elem.state > 0 && bars[i].state != BarStates.FALL)
	               	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
	    	// end becomes true only when a card leaves the screen and no live card remains.
	    	boolean end = false;
	        for (i=0; i<col_bars; i++)
	            if (bars[i].buf_elem.state > 0 && bars[i].state == BarStates.FALL)
	            {
	                bars[i].vel += acceleration;
	                bars[i].y += bars[i].vel;
	                if (bars[i].y > height)
	                {
	                    bars[i].buf_elem.state = 0;
	                    end = true;
	                    for (j=0; j<col_bars; j++)
	                    	if (bars[j].buf_elem.state > 0)
	                    	{
	                    		end = false;
	                    		break;
	                    	}
	                }
	               	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
	            }
	        if (end)
	        {
	    		tmp_paint.setTextSize(1.0f * width / 5);	// размер шрифта в пикселях
	            tmp_paint.setTypeface(font1); 
	    		int w = (int)(0.8f * width);
	    		int h = (int)(1.2f * tmp_paint.getTextSize());
	    		int x = (width - w) / 2;
	    		int y = (height - h) / 2;
	    	    DrawStringInRect(canvas, x, y, x + w, y + h, fail_str[language], Color.WHITE, Color.RED);
                delay = 2000;
                game_phase++;
	        }
        }
        else
        {
        	game_mode = GameModes.MENU_LEVELS;
        	game_phase = 0;
        	delay = 0;
        }
    }
    /**
     * True while any live bar is marked FALL; used to choose between FALLS and WAIT_ANSWER.
     */
    public boolean CheckFalls()
    {
        for (int i=0; i<col_bars; i++)
        	if (bars[i].state == BarStates.FALL && bars[i].buf_elem.state > 0)
        		return true;
        return false;
    }
    /**
     * Performs col * names.length random swaps, so a larger col mixes more.
     */
    public void RandomSwapNames(int col)
    {
        col *= names.length;
        int nom0, nom1;
        for (int i=0; i<col; i++)
        {
            nom0 = rnd.nextInt(names.length);
            nom1 = rnd.nextInt(names.length);
            Names tmp = names[nom0];
            names[nom0] = names[nom1];
            names[nom1] = tmp;
        }
    }
    /**
     * Shifts the history down and drops the oldest entry at the end.
     */
    public void AddGroupZad(Group gr)
    {
      for (int i=buff_zad_groups.length-2; i>=0; i--)
          buff_zad_groups[i+1] = buff_zad_groups[i];
      buff_zad_groups[0] = gr;
    }
	public void AddNamesZad(Names nm)
	{
	  for (int i=buff_zad_names.length-2; i>=0; i--)
	    buff_zad_names[i+1] = buff_zad_names[i];
	  buff_zad_names[0] = nm;
	}
    /**
     * Fills the buffer with pairs of names that share a group for episode 1 and returns how many
     * entries it filled. A group used by a pair is banned from later pairs, along with every group
     * a pair member belongs to and their exceps, so each pair has only one matching partner. mix
     * (the difficulty row) limits which groups may form pairs.
     */
    public int FillBuffer(int mix)
    {
        int i, l, m, n0, n1, p, col_fill = 0, start_gr, r;
        boolean ok;
        int[] used_groups = new int[groups.length];
        int[] mass_gr0, mass_gr1;
        int col_used_groups = 0, mass_gr0_col_bg = 0, mass_gr0_col, mass_gr1_col;
        int[] podhod = new int[names.length];
        int col_podhod = 0, gr_nom;
        int[] start_nom = new int[2];
        int[] nom = new int[2];

        RandomSwapNames(5);
        // Below mix 2, only names based in at least one group are candidates.
        for (i=0; i<names.length; i++)
            if (mix >= 2 || names[i].col_based_groups != 0)
            {
                podhod[col_podhod] = i;
                col_podhod++;
            }
        do
        {      
        	// Two different random candidates start the search.
        	start_nom[0] = start_nom[1] = -1; 
            for (p=0; p<2; p++)
            {
	            do
	            {
	                start_nom[p] = rnd.nextInt(col_podhod);
	                ok = start_nom[0] != start_nom[1];
	            }
	            while (!ok);
            }

            nom[0] = start_nom[0];
            nom[1] = start_nom[1];
            do
            { 
                n0 = podhod[nom[0]];
                n1 = podhod[nom[1]];
                mass_gr0 = names[n0].groups;
                mass_gr1 = names[n1].groups;
                // Below mix 2 only a name's base groups are compared; at mix 2 every group counts.
                if (mix < 2)
                {
                    mass_gr0_col = names[n0].col_based_groups;
                    mass_gr1_col = names[n1].col_based_groups;
                }
                else
                {
	                mass_gr0_col = names[n0].groups.length;
	                mass_gr1_col = names[n1].groups.length;
	                mass_gr0_col_bg = names[n0].col_based_groups;
                }
                // Tries each group of the first name, starting at a random one, until one is also
                // a group of the second name.
                start_gr = gr_nom = rnd.nextInt(mass_gr0_col);
                do
                {
                    r = mass_gr0[gr_nom];   // 1 группа 1 слова
                    // mix 1 accepts any group, mix 0 only groups with hard below 2, and mix 2 only
                    // groups with hard above 0 or outside the base groups.
                    ok = mix == 1 
                    || (mix == 0 && groups[r].hard < 2) 
                    || (mix == 2 && (groups[r].hard > 0 || gr_nom > mass_gr0_col_bg));
                    l = 0;
                    if (ok)
                    for (i=0; i<mass_gr1_col; i++)
                        if (r == mass_gr1[i])
                        {
                            l = 1;
                            break;
                        }
                    if (l == 1) break; 
                    gr_nom++;
                    if (gr_nom >= mass_gr0_col) gr_nom = 0;
                }
                while (gr_nom != start_gr);
                // No shared group: moves to the next second name, and after a full cycle to the
                // next first name. Returns what has been filled once every pairing has been tried.
                if (l == 0)
                do
                { 
                    nom[1]++;
                    if (nom[1] >= col_podhod) nom[1] = 0;
                    if (nom[1] == start_nom[1])
                    {
                        nom[0]++;
                        if (nom[0] >= col_podhod) nom[0] = 0;
                        if (nom[0] == start_nom[0]) return col_fill; 
                    }
                    ok = nom[1] != nom[0];
                }
                while (!ok);
            }
            while (l == 0);
            if (l == 1)
            {
                buffer[col_fill].names = names[n0];
                buffer[col_fill].state = 1;
                buffer[col_fill].group = groups[names[n0].groups[gr_nom]];
                buffer[col_fill + 1].names = names[n1];
                buffer[col_fill + 1].state = 1;
                buffer[col_fill + 1].group = buffer[col_fill].group;
                col_fill += 2;
                // Stops once the buffer is full; buffer_size values in levels_vals are all even.
                if (col_fill >= buffer_size) break; 
                // Records every group of both new names, plus their exception groups, as used.
                for (i=col_fill-2; i<col_fill; i++)
                	for (m=0; m<buffer[i].names.groups.length; m++)
                	{
                		p = buffer[i].names.groups[m];
                		ok = true;
                		for (n0=0; n0<col_used_groups; n0++)
                		{
                			if (used_groups[n0] == p) {ok = false; break;}
                		}
                		if (ok) 
                		{
                      		used_groups[col_used_groups] = p;
                            col_used_groups++;
                		}
                        if (groups[p].exceps != null)                        
                            for (n0=0; n0<groups[p].exceps.length; n0++)
                            {
                            	r = groups[p].exceps[n0];
                            	ok = true;
	                            for (n1=0; n1<col_used_groups; n1++)
	                            {
	                            	if (used_groups[n1] == r) {ok = false; break;}
	                            }
	                            if (ok)
	                            {
	                            	used_groups[col_used_groups] = r;
	                                col_used_groups++;
	                            }
                            }
                	}
                // Rebuilds the candidate list without names already placed or touching a used
                // group; fewer than two left ends the fill early.
                col_podhod = 0;
                for (i=0; i<names.length; i++)
	                if (mix >= 2 || names[i].col_based_groups != 0)
	                {
	                	ok = true;
	                	for (l=0; l<col_fill; l++)
	                	{
	                		if (buffer[l].names == names[i]) {ok = false; break;}
	                	}
	                	if (ok)
	                	for (p=0; p<names[i].groups.length; p++)
	                	{
	                        for (m=0; m<col_used_groups; m++)
	                            if (names[i].groups[p] == used_groups[m])
	                            {
	                                ok = false;
	                                break;
	                            }
	                        if (!ok) break;
	                    }
	                    if (ok)
	                    {
	                        podhod[col_podhod] = i;
	                        col_podhod++;
	                    }
	                }
	            if (col_podhod < 2) return col_fill;
            }
        }
        while (col_fill <= buffer_size);
        return col_fill;
    }
    /**
     * Draws str centred in the rectangle, squeezing it horizontally to 90% of the width when it is
     * too long. A second copy in cl2, offset by 5% of the text size (at least 1 pixel), gives a
     * shadow when the colours differ. Text scale is reset to 1 before returning.
     */
    public void DrawStringInRect(Canvas canvas, float x1, float y1, float x2, float y2, String str, int cl1, int cl2)
    {
		float shadow = 0.05f * tmp_paint.getTextSize();
		if (shadow < 1) shadow = 1; 
    	float tw, ts, x_, y_;
    	ts = 0.75f * tmp_paint.getTextSize();			// размер шрифта в пикселях
    	// Baseline puts a glyph of about 0.75 times the text size in the vertical centre.
    	y_ = (y2 - y1 - ts) / 2 + y1 + ts; 
		tw = GetTextWidth(tmp_paint, str);
		float wid = 0.9f * (x2 - x1);
		if (tw > wid)
		{
			float scal = 1.0f * wid / tw;
            tmp_paint.setTextScaleX(scal);
	    	tw *= scal;
		}
		x_ = x1 + (x2 - x1 - tw) / 2; 
        tmp_paint.setColor(cl1);
        canvas.drawText(str, x_, y_, tmp_paint);
        if (cl1 != cl2) 
        {
        	tmp_paint.setColor(cl2);
            canvas.drawText(str, x_ + shadow, y_ + shadow, tmp_paint);
        }
		tmp_paint.setTextScaleX(1);
    }
    /**
     * The top 4 bits hold the letter count (up to 15) and each 5-bit field above bit 0 holds a
     * letter index into buks. Letter i sits in bits 5*i to 5*i+4, counted from the low end.
     */
    public String DecodeBinWord(long bin)
    {
        long l = bin >>> 60, i;
        String res = "";

        byte b;
        for (i=0; i<l; i++)
        {
            // Shifts letter i to the top and then back down, which isolates its 5 bits as a value
            // from 0 to 31.
            long tmp = bin << (64 - (i + 1) * 5);
            tmp = tmp >>> 59;
            b = (byte)tmp;
            res += buks[b];
        }
        return res;
    }
    /**
     * Builds a date from parts that may be 0 for unknown day or month. For example, {5, 3, 1820}
     * gives "05 Mar 1820", {0, 0, -44} gives "44 BC" and {0, 0, 800} gives "800 AD".
     */
    public String IntToStrDate(int[] dmy)
    {
    	StringBuilder res = new StringBuilder(24);
    	if (dmy[0] > 0)
    	{
	    	if (dmy[0] < 10) res.append("0");
	    	res.append(String.valueOf(dmy[0]));
    	}
    	if (dmy[1] > 0) res.append(" " + ui_text_months[language * 12 + (dmy[1]-1)] + " ");
    	res.append(Math.abs(dmy[2]));
    	if (dmy[2] < 0) res.append(ui_text_BC[language]);
    	else if (dmy[2] < 1000) res.append(ui_text_AD[language]);
    	return res.toString();
    }
    /**
     * Reads a date stored as the decimal digits DDMMYYYY, negative for years BC. For example,
     * 25121642 gives {25, 12, 1642}, and -1050044 pads to "01050044" and gives {1, 5, -44}.
     */
    public int[] ParseDate(int d)
    {
        int[] res = new int[3];
    	StringBuilder str = new StringBuilder(8);
    	str.append(Math.abs(d));
    	while (str.length() < 8) str.insert(0, "0"); 

		res[0] = Integer.parseInt(str.substring(0, 2));
		res[1] = Integer.parseInt(str.substring(2, 4));
		res[2] = Integer.parseInt(str.substring(4, 8));
		if (d < 0) res[2] = -res[2]; 
        return res;
    }
    /**
     * Age in whole years, reduced by one when the later date comes before the anniversary; days
     * and months count only when both days are known. For example, 15 Jun 1950 to 10 Mar 2000
     * gives 49, shown as " (49)". Values outside 6-104 give an empty string.
     */
    public String StrDiffDates(int[] dmy1, int[] dmy2)
    {
        int res = dmy2[2] - dmy1[2];
        if (dmy1[0] > 0 && dmy2[0] > 0)
        {
        	if (dmy2[1] < dmy1[1]) res--;
        	if (dmy2[1] == dmy1[1] && dmy2[0] < dmy1[0]) res--;
        }
        return (res > 5 && res < 105) ? " (" + String.valueOf(res) + ")" : ""; 
    }
    /**
     * Null when both dates are missing, a labelled date when only the second is known, and the
     * first date with today's age unless fict when only the first is known. With both dates it
     * gives a year range plus the age between them.
     */
    public String TwoDatesToString(int[] dmy1, int[] dmy2, boolean fict)
    {
        String res=null, res1;

        if (dmy1 == null && dmy2 == null)
            res = null;
        else if (dmy1 == null && dmy2 != null)
            res = ui_text_info_bar[language * 5 + 2] + IntToStrDate(dmy2); 
        else if (dmy1 != null && dmy2 == null)
        {
            res = IntToStrDate(dmy1);
            if (!fict)
                res += StrDiffDates(dmy1, tek_dmy);
        }
        else
        {
            res1 = String.valueOf(Math.abs(dmy1[2])) + "-" + String.valueOf(Math.abs(dmy2[2]));
            if (dmy1[2] < 0) res1 += ui_text_BC[language];
            else if (dmy1[2] < 1000) res1 += ui_text_AD[language];
            res = res1 + StrDiffDates(dmy1, dmy2);
        }
        return res;
    }
    /**
     * Draws each non-null string on its own line, shrunk to 95% of the width when too wide. The
     * first string's baseline is two text heights below y1.
     */
    public void DrawStringsInRect(Canvas canvas, int x1, int y1, int x2, String[] strs)
    {
	        int dx;
	        float scal;
	        
	        int len = strs.length; 

	        float tw, th = tmp_paint.getTextSize();
	        int w = x2 - x1;
	        float n = 0;
	        for (int i=0; i<len; i++)
	        if (strs[i] != null)
	        {
	        	n++;
	        	scal = 1; 
	            tmp_paint.setTextScaleX(scal);
	        	tw = GetTextWidth(tmp_paint, strs[i]);
	            if (tw > w)
	            {
	            	scal = 0.95f * w / tw;
		            tmp_paint.setTextScaleX(scal);
	            }
	        	dx = (int)(w - scal * tw) / 2;
	            canvas.drawText(strs[i], x1 + dx, y1 + (1 + n) * th, tmp_paint);
	        }
    }
    /**
     * Masks a name by keeping the first letter of each word and replacing the rest with '*', in
     * upper case. For example, "ab cde" becomes "A* C**".
     */
    public String ReplaceString(String str)
    {
        int i;

        char[] ch1 = str.toCharArray();
        int len = ch1.length; 
        char[] ch2 = new char[len];
        char ch_aa;

        boolean first = true;
        for (i=0; i<len; i++)
        {
            ch_aa = ch1[i];
            if (ch_aa == ch_sp)
            {
                first = true;
                ch2[i] = ch_sp; 
            }
            else
            {
	            if (first)
	            {
	                ch2[i] = ch_aa; 
	            	first = false;
	            }
	            else
	                ch2[i] = ch_zv;
            }
        }
        return new String(ch2).toUpperCase();
    }
    /**
     * One-time loading on the draw thread: language, saved sound and level states, images, icon
     * layout, bars, buffer slots, sounds and today's date. A missing saved language opens a dialog
     * and leaves language at -1, which GameMode_LOGO waits on.
     */
    public void StartInit()
    {
    	int i;

		language = settings.getInt("language", -1);
		if (language == -1)
		{
	        langDialog = new AlertDialog.Builder(this);
	        langDialog.setTitle("Select language"); // заголовок для диалога
	        langDialog.setMessage(null);
	        langDialog.setPositiveButton("English", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
			        language = 0;
	            }
	        });
	        langDialog.setNegativeButton("Russian", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
		        	language = 1;
	            }
	        });
	        langDialog.setCancelable(false);
            // The dialog must be shown on the UI thread, so it is posted to the view instead of
            // shown from the draw thread.
            MSV.post(new Runnable() {
                public void run() {
    		        langDialog.show();
                }
            });
		}
        shadow = (int)(0.005f * height);
        if (shadow == 0) shadow = 1;        
        font1 = Typeface.createFromAsset(assets, "fnt/hondac.ttf");
		settings = getPreferences(MODE_PRIVATE);	// настройки из SharedPreferences
		sound = settings.getInt("snd", 1);
        for (int j=0; j<2; j++)
        {
	        for (i=0; i<COL_LEVELS; i++)
	        {
	        	levels[j][i] = new BoxLevel();
	    		String str = lvl_pref[j] + String.valueOf(i);
	            levels[j][i].state = settings.getInt(str, -1); 
	        }
	        // The first level of each episode is open at least, even with no saved state.
	        if (levels[j][0].state < 0) levels[j][0].state = 0;
        }
    	for (i=0; i<MAX_BUFFER_SIZE; i++)
    		buffer[i] = new BufferElem();
    	ra_box = LoadImage("ra_box.png");
    	color_bar_info = Color.parseColor("#45973F");
    	
		menu_levels_fon[0] = LoadImage("menu_levels_fon0.jpg");
		menu_levels_fon[1] = LoadImage("menu_levels_fon1.jpg");
		bmp_star = LoadImage("star.png");
		
		bmp_sound[0] = LoadImage("sound_off.png"); 
		bmp_sound[1] = LoadImage("sound_on.png");
		bmp_lang[0] = LoadImage("lang_eng.png");
		bmp_lang[1] = LoadImage("lang_rus.png");
		bmp_site = LoadImage("site.png");

		// Icons are sized for an 800-pixel-wide design and placed along the bottom: sound at the
		// right, language left of it, site link at the left edge. OnTouch uses the same
		// coordinates.
		float icon_scal = 1.0f * width / 800;
	    sound_m = (int)(0.01f * height);
	    sound_x = (int)(width - bmp_sound[0].getWidth() * icon_scal - sound_m);
	    sound_y = (int)(height - bmp_sound[0].getHeight() * icon_scal - sound_m);
	    lang_x = (int)(sound_x - sound_m - bmp_lang[0].getWidth() * icon_scal);
	    site_width = (int)(bmp_site.getWidth() * icon_scal);
    	for (i=0; i<3; i++)
    	{
    	    icon_matrix[i] = new Matrix();
    	    icon_matrix[i].setScale(icon_scal, icon_scal);
    	}
	    icon_matrix[0].postTranslate(lang_x, sound_y);
	    icon_matrix[1].postTranslate(sound_x, sound_y);
	    icon_matrix[2].postTranslate(sound_m, sound_y);
	    
    	// The logo used on the loading screen is replaced by the menu title artwork.
    	if (fon_img != null) fon_img.recycle();
    	fon_img = LoadImage("menu_text.png");

        // The bottom info row is split into two equal side boxes around a middle box as wide as
        // Bomda.banner_width.
        info_bar_width = (width - Bomda.banner_width) / 2;
    	for (i=0; i<MAX_COL_BARS; i++)
    		bars[i] = new Bar();
    	
        trans_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        trans_paint.setColor(Color.TRANSPARENT);
        
        // Two streams at most; playSound also stops the previous one, so normally one effect plays
        // at a time.
        sounds = new SoundPool(2, AudioManager.STREAM_MUSIC, 0); 
        
        // The order of this list fixes the ids passed to playSound throughout the game.
        String[] snds = {"click0.mp3", "click1.mp3", "click2.ogg", "wrong.mp3", "stuk.mp3", "win.mp3", "loss.mp3", "wind.mp3"};
        idSound = new int[snds.length];
        for (i=0; i<idSound.length; i++)
        {
        	try
        	{
        		// A file that fails to load leaves its id at 0 and only prints the error.
        		idSound[i] = sounds.load(assets.openFd("mfx/" + snds[i]), 1);
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        } 
		
	   	Date d = new Date();
	   	tek_dmy[0] = d.getDate();
	   	tek_dmy[1] = d.getMonth()+1;
	   	// Date.getMonth is zero-based and getYear counts from 1900, hence the corrections.
	   	tek_dmy[2] = d.getYear() + 1900;
	   	
	   	for (i=0; i<buff_zad_groups.length; i++)
	   		buff_zad_groups[i] = null;
	   	for (i=0; i<buff_zad_names.length; i++)
	   		buff_zad_names[i] = null;

		System.gc();
    }
    /**
     * Does nothing while sound is switched off; otherwise cuts the last effect and starts the new
     * one.
     */
    public void playSound(int id, float vol, int loop, float rate)
    {
        if (sound != 0)
        {
        	sounds.stop(play);
            play = sounds.play(idSound[id], vol, vol, 0, loop, rate);
        }
    }
    /**
     * Redraws one box of the bottom info row: 0 is the error counter, 1 a message (the game title
     * when msg is null) and 2 the count of cards or tasks left. color_bar 0 means the default info
     * colour.
     */
    public void RedrawInfoBar(Canvas canvas, int n, int color_bar, String msg)
    {
        String str1;
        int j, p;

        j = height - Bomda.banner_height;
		p = 1;
        if (color_bar == 0) color_bar = color_bar_info;
        tmp_paint.setTypeface(font1); 
        if (n == 0)
        {
        	str1 = str_user_error[language] + String.valueOf(user_errors);
    		tmp_paint.setTextSize(1.0f * info_bar_width / 5);	// размер шрифта в пикселях
    		tmp_paint.setColor(color_bar);
    		canvas.drawRect(0, j, info_bar_width - p, height, tmp_paint);
    		DrawStringInRect(canvas, 0, j, info_bar_width - p, height, str1, Color.WHITE, Color.WHITE);
        }
        if (n == 2)
        {
        	str1 = str_user_words[language] + String.valueOf(user_words);
    		tmp_paint.setTextSize(1.0f * info_bar_width / 5);	// размер шрифта в пикселях
    		tmp_paint.setColor(color_bar);
    		canvas.drawRect(info_bar_width + Bomda.banner_width + p, j, width, height, tmp_paint);
    		DrawStringInRect(canvas, info_bar_width + Bomda.banner_width + p, j, width, height, str1, Color.WHITE, Color.WHITE);
        }
        if (n == 1)
        {
			if (msg == null) msg = str_title_game[language];
    		tmp_paint.setTextSize(1.0f * Bomda.banner_width / 10);	// размер шрифта в пикселях
    		tmp_paint.setColor(color_bar);
    		canvas.drawRect(info_bar_width, j, info_bar_width + Bomda.banner_width, height, tmp_paint);
    	    DrawStringInRect(canvas, info_bar_width, j, info_bar_width + Bomda.banner_width, height, msg, Color.WHITE, Color.BLUE);
        }
    }
    /**
     * Reads the group and name tables from data.bin for lang and links every name into the groups
     * it belongs to. It also sums the table length into begin_offset and the running picture
     * offsets into Names.offset, which LoadBinData needs to find each record. An IOException is
     * swallowed and leaves the arrays partly filled.
     */
    public void LoadData(int lang)
    {
    	int[] lens = new int[5];
    	byte[] buf0 = new byte[255], buf1 = new byte[255];
    	begin_offset = 0;
    	try
    	{
    		InputStream inputStream = assets.open("data.bin");
    		DataInputStream bis = new DataInputStream(inputStream);
    		// Counts the group-count byte; each group record then adds 2 flag bytes, 5 length
    		// bytes, two texts and two exception lists.
    		begin_offset++;
    		int len = bis.readUnsignedByte();
    		groups = new Group[len];
    		for (int i=0; i<len; i++)
    		{
    			groups[i] = new Group();
    			groups[i].col_elems = 0;
    			groups[i].hard = bis.readUnsignedByte();
    			// A stored 0 means the group may be used for episode-2 themes.
    			groups[i].e2_enabled = bis.readUnsignedByte() == 0;
    			for (int j=0; j<5; j++) lens[j] = bis.readUnsignedByte();
    			// строки хранятся с инвертированными байтами
    			bis.read(buf0, 0, lens[0]);
    			for (int j=0; j<lens[0]; j++) buf0[j] = (byte) ~buf0[j];
    			bis.read(buf1, 0, lens[1]);
    			for (int j=0; j<lens[1]; j++) buf1[j] = (byte) ~buf1[j];
    			// Both language texts are read so the stream stays aligned, but only the one for
    			// lang is kept.
    			if (lang == 0) groups[i].descr = new String(buf0, 0, lens[lang], "Cp1251").toUpperCase();
    			if (lang == 1) groups[i].descr = new String(buf1, 0, lens[lang], "Cp1251").toUpperCase();
    			if (lens[2] > 0)
    			{
    				groups[i].exceps = new int[lens[2]];
    				for (int j=0; j<lens[2]; j++) groups[i].exceps[j] = bis.readUnsignedByte();
    			}
    			if (lens[3] > 0)
    			{
    				groups[i].exceps2 = new int[lens[3]];
    				for (int j=0; j<lens[3]; j++) groups[i].exceps2[j] = bis.readUnsignedByte();
    			}
    			// Names arrays are sized from the file and filled as the name records arrive
    			// below; col_elems counts how many are filled.
    			groups[i].names = new Names[lens[4]];
    			groups[i].diff_names = new boolean[lens[4]];
    			begin_offset += 7 + lens[0] + lens[1] + lens[2] + lens[3];
    		}
    		begin_offset += 2;
    		// Counts the 2 bytes of the 16-bit name count.
    		len = bis.readShort();
    		names = new Names[len];
    		for (int i=0; i<len; i++)
    		{
    			names[i] = new Names();
    			Names n = names[i];
    			lens[0] = bis.readUnsignedByte();
    			n.col_based_groups = bis.readUnsignedByte();
    			n.groups = new int[lens[0]];
    			for (int j=0; j<lens[0]; j++)
    			{
    				n.groups[j] = bis.readUnsignedByte();
    				Group tmp_gr = groups[n.groups[j]];
    				tmp_gr.names[tmp_gr.col_elems] = n;
    				// The first col_based_groups entries of a name are its base groups; entries
    				// after them are flagged in diff_names.
    				tmp_gr.diff_names[tmp_gr.col_elems] = j + 1 > n.col_based_groups;
    				tmp_gr.col_elems++;
    			}
    			n.size = bis.readInt();
    			// Records sit back to back, so each offset is the previous offset plus its size;
    			// the first stays 0.
    			if (i > 0) n.offset = names[i-1].offset + names[i-1].size;
    			// Count byte, base count byte, group bytes and the 4-byte size.
    			begin_offset += lens[0] + 6;
    		}
    		bis.close();
    	}
    	catch (IOException e)
    	{
    	}
    }
    /**
     * Surface that forwards input to the draw thread and starts and stops that thread with the
     * surface's lifetime.
     */
    public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
        private DrawThread drawThread;

        public MySurfaceView(Context context) 
        {
            super(context);
            getHolder().addCallback(this);
        }
        /**
         * Only records the touch under a lock on InTwo.class; DrawThread.OnTouch acts on it during
         * its next wait.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
        	int ta = event.getAction();
            if (game_mode == GameModes.WAIT_ANSWER)
            {
            	// While waiting for an answer both press and release are passed, so that OnTouch
            	// can time a long press.
            	if (ta != MotionEvent.ACTION_DOWN && ta != MotionEvent.ACTION_UP) return true;
            } 
            else
            {
            	// Outside WAIT_ANSWER and USER_ANSWER, clears any press timing so that a stale
            	// press cannot trigger a zoom later.
            	if (game_mode != GameModes.USER_ANSWER) touch_time = 0;
            	if (ta != MotionEvent.ACTION_DOWN) return true;
            }
        	synchronized (InTwo.class)
        	{
            	touch_act = ta;
            	touch_x = (int)event.getX();
            	touch_y = (int)event.getY();
        	}
            return true;
        }
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
        }
        public void surfaceCreated(SurfaceHolder holder) 
        {
            // Keeps the screen on while the game draws.
            InTwo.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            drawThread = new DrawThread(getHolder(), getResources());
            drawThread.setRunning(true);
            drawThread.start();
        }
        @Override
		public void surfaceDestroyed(SurfaceHolder holder) 
        {
        	sounds.stop(play);
            boolean retry = true;
            boolean old_pause = pause;
            int old_delay = delay;
            // Zeroing delay and pause makes the loop skip its wait and see runFlag false quickly;
            // the old values are restored after the join for the next surface.
            delay = 0;
            pause = false;
            tmp_delay = 0;
            drawThread.setRunning(false);
            // Retries the join until it completes without interruption.
            while (retry) 
            {
                try {
                    drawThread.join();
                    retry = false;
                } 
                catch (InterruptedException e) 
                {
                }
            }
            delay = old_delay;
            pause = old_pause;
        }
    }
    /**
     * The game loop thread: runs the current mode handler, presents buf_screen, then waits the
     * requested delay while polling for input.
     */
    class DrawThread extends Thread 
    {
        private SurfaceHolder surfaceHolder;
        private boolean runFlag = false;

        public DrawThread(SurfaceHolder surfaceHolder, Resources resources) 
        {
            this.surfaceHolder = surfaceHolder;      
        }
        public void setRunning(boolean run) 
        {
            runFlag = run;
        }
        /**
         * Back in the game: closes the zoom box, skips the pair result to its end, goes from the
         * level menu to the main menu, or abandons the level for the level menu.
         */
        public void OnKey()
        {
			keyCode = -1;
            delay = 0;
	        if (game_mode == GameModes.ZOOM_FACE)
	        	game_phase = 1000; 
	        else if (game_mode == GameModes.RIGHT_ANSWER)
	        {
	        	game_phase = 300;
	        }
	        else if (game_mode == GameModes.MENU_LEVELS)
	        {
	        	game_mode = GameModes.MENU;
	        	// Phase -1 refreshes the episode labels without rebuilding the menu strips.
	        	game_phase = -1;
	        }
	        else
	        {
	        	game_mode = GameModes.MENU_LEVELS;
	        	game_phase = 0;
	        }
        }
        /**
         * Acts on the touch stored by onTouchEvent. It skips or ends animations where allowed,
         * selects a bar while waiting for an answer, picks a level, or handles the main menu icons
         * and episode bars.
         */
        public void OnTouch()
        {
        	int i, x, y, act;
        	// Takes the touch and marks it consumed in one locked step, so that the same touch is
        	// not handled twice.
        	synchronized (InTwo.class)
        	{
            	x = touch_x;
            	touch_x = -1;
            	y = touch_y;
            	touch_y = -1;
            	act = touch_act;
        	}
    		if (game_mode == GameModes.E2_SHOW_RIGHT) 
        	{
                playSound(2, 0.4f, 0, 0.5f);
                game_phase = 20;
                delay = 0;
                pause = false;
        	}
        	else
        		if (game_mode == GameModes.RIGHT_ANSWER && game_phase >= 11) 
	        	{
	                playSound(2, 0.4f, 0, 0.5f);
	                game_phase = 300;
	                delay = 0;
	                pause = false;
	        	}
        		else
            		if (game_mode == GameModes.ZOOM_FACE && game_phase > 6) game_phase = 1000; 
		    		else if (game_mode == GameModes.WAIT_ANSWER)
		    		{
		        		// A press on a live bar starts USER_ANSWER and the long-press timer; a
		        		// release stops the timer.
		        		if (act == MotionEvent.ACTION_DOWN)
		        		{
		        			touch_time = System.nanoTime();
			                user_bar[0] = null;
			                for (i=0; i<col_bars; i++)

			                    if (bars[i].buf_elem.state > 0 && x > bars[i].x && y > bars[i].y && x < bars[i].x + bar_width && y < bars[i].y + bar_height)
			                    {
			                        user_bar[0] = bars[i];
			                        break;
			                    }
			                // A press outside every live bar leaves the mode unchanged.
			                if (user_bar[0] != null)
			                {
			                    game_mode = GameModes.USER_ANSWER;
			                    game_phase = 0;
			                    delay = 0;
			                }
		        		}
		        		else
		        		{
		        			touch_time = 0;
			                delay = 500;
		        		}
		    		}
        			else
                        if (game_mode == GameModes.MENU_LEVELS && game_phase == 1)
                        {
                            user_choice = -1;
                            for (int k=0; k<COL_LEVELS; k++)
                            if (levels[tek_episode][k].state >= 0 && x > levels[tek_episode][k].x && y > levels[tek_episode][k].y && x < levels[tek_episode][k].x + btn_level_w && y < levels[tek_episode][k].y + btn_level_h)
                            {
                                user_choice = k;
                                break;
                            }
                            if (user_choice != -1)
                            {
                            	playSound(1, 1, 0, 1);
                                game_phase++;
                            }
                        }
                    	else if (game_mode == GameModes.MENU && game_phase > 0)
                    	{
                            // Sound toggle: the bottom-right corner from the sound icon's top-left
                            // outward; the new setting is saved.
                            if (x >= sound_x && y >= sound_y)
                            {
                            	if (sound == 1) sound = 0;
                            	else 
                            	{
                            		sound = 1;
        			                playSound(1, 1, 0, 1);
                            	}
                        		SharedPreferences.Editor editor = settings.edit();
                            	editor.putInt("snd", sound); 
                                editor.commit();
                            }
                            else if (x >= lang_x && x < sound_x && y >= sound_y)
	                        {
                        		if (language == 1) language = 0;
                            	else language = 1;
				                playSound(1, 1, 0, 1);
				                SetLanguage(language);
	                        }
                            else if (x <= sound_m + site_width && y >= sound_y)
	                        {
				                // Opens the fixed web address in a browser.
				                playSound(1, 1, 0, 1);
				                Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		                        		Uri.parse("http://www.game-site.example"));
				                startActivity(browserIntent);
	                        }
	                        else
	                        	if (x >= bar_episode_x1 && x <= bar_episode_x2)
			                	{
	                    			for (int ii=0; ii<2; ii++)
                        	        	if (y >= bar_episode_y1[ii] && y <= bar_episode_y2[ii])
                               			{
                        	        		// Taps on the second episode are ignored while it is
                        	        		// locked.
                        	        		if (ii == 1 && levels[0][6].state < 0) return;
                               				playSound(0, 1, 0, 1);
	                                        game_phase = 1000;
	                                        delay = 0;
	                                        tek_episode = ii;
	                                        return;
                               			}
	                        	}
                    	}
        }
        /**
         * Each pass draws one frame off-screen, copies it to the surface, then waits. A touch or
         * key press ends the wait early.
         */
        @Override
        public void run() 
        {
            // Every handler draws on this canvas, which is bound to buf_screen for the life of the
            // thread.
            Canvas buf_canv = new Canvas();
            buf_canv.setBitmap(buf_screen);
            while (runFlag) 
            {
                switch (game_mode)
                {
	                case LOGO:
	                	GameMode_LOGO(buf_canv);
	                	break;
	                case MENU:
	                	GameMode_MENU(buf_canv);
	                	break;
	                case MENU_LEVELS:
	                	GameMode_MENU_LEVELS(buf_canv);
	                	break;
	                case START_GAME:
	                	GameMode_START_GAME(buf_canv);
	                	break;
	                case GENERATE_ZAD:
	                	GameMode_GENERATE_ZAD(buf_canv);
	                	break;
	                case WAIT_ANSWER:
	                	GameMode_WAIT_ANSWER(buf_canv);
	                	break;
	                case USER_ANSWER:
	                	GameMode_USER_ANSWER(buf_canv);
	                	break;
	                case RIGHT_ANSWER:
	                	GameMode_RIGHT_ANSWER(buf_canv);
	                	break;
	                case FALLS:
	                	GameMode_FALLS(buf_canv);
	                	break;
	                case E2_SHOW_RIGHT:
	                	GameMode_E2_SHOW_RIGHT(buf_canv);
	                	break;
	                case WRONG_ANSWER:
	                	GameMode_WRONG_ANSWER(buf_canv);
	                	break;
	                case LEVEL_WIN:
	                	GameMode_LEVEL_WIN(buf_canv);
	                	break;
	                case LEVEL_LOSE:
	                	GameMode_LEVEL_LOSE(buf_canv);
	                	break;
	                case ZOOM_FACE:
	                	GameMode_ZOOM_FACE(buf_canv);
	                	break;
	                default:
	                	break;
                }
                Canvas canvas = null;
                try 
                {
                	// lockCanvas can give null while the surface is not ready; the drawBitmap call
                	// then throws and the frame is skipped.
                	canvas = surfaceHolder.lockCanvas(null);
                	synchronized (surfaceHolder) 
                	{
                		canvas.drawBitmap(buf_screen, 0, 0, null);
                	}
                } 
                catch (NullPointerException e) 
                {
                	e.printStackTrace();
                }
                finally 
                {
					if (canvas != null)
						try {
							surfaceHolder.unlockCanvasAndPost(canvas);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}	// закрываем, показываем содержимое на экране
                }

				try {
					if (delay != 0) 
                    {
                        do 
                        {
                            // Sleeps in tenths of delay so that input is noticed within about a
                            // tenth of the wait.
                            delta_delay = delay / 10;
                            tmp_delay = 0;
                            do 
                            {
                                sleep(delta_delay);
                                tmp_delay += delta_delay;
                                if (touch_x != -1 && touch_y != -1) 
                                {
                                    OnTouch();
                                    break;
                                }
                                if (keyCode != -1)                                    
                                {
                                    OnKey();
                                    break;
                                }
                            }
                            while (tmp_delay < delay);
                            // In the first level, every 500 ms waiting frame also advances the
                            // tutorial blink.
                            if (tek_btn_level == 0 && delay == 500 && game_mode == GameModes.WAIT_ANSWER)                            
                            {
                                DoHelp(buf_canv);
                                break;
                            }
                        }
                        while (pause);
                    }
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        }
    }
    /**
     * A card slot: state is 0 when cleared, 1 when filled but not yet on a bar, and 2 once
     * SetBuffElem binds it to a bar.
     */
    class BufferElem
    {
        Names names;
        Group group;
        int state;	// 0 пустой, 1 - полный, 2 - обработка   
    }
    /**
     * One grid cell showing a card: its bitmap, name lines, fit scales, grid cell, pixel position
     * and fall speed.
     */
    class Bar
	{
		String[] str = new String[2];
		Bitmap bmp;
		BarStates state;
		float scal_x, scal_y;
		protected BufferElem buf_elem;
		BinData data;
		int x_cell, y_cell, x, y, vel;

        /**
         * Binds a buffer entry to this bar and prepares its label, masked when code is true. The
         * name is split at the space nearest its middle; for example, "ab cd ef" (length 8, middle
         * 4) splits at position 5 into "ab cd" and "ef". data must already hold the loaded record.
         */
        public void SetBuffElem(BufferElem be, boolean code)
        {
            buf_elem = be;
            buf_elem.state = 2;
            String ts = data.name;
            if (code)
            	ts = ReplaceString(data.name);
            int p = -1, pos = -1, l = ts.length(), best_dc=999;
            l /= 2;
            do
            {
            	p = ts.indexOf(' ', p+1);
            	if (p >= 0)
            	{
            		int dc = Math.abs(l - p); 
            		if (dc < best_dc)
            		{
            			best_dc = dc;
            			pos = p;
            		}
            	}
            }
            while (p >= 0);
            if (pos < 0)
            {
	            str[0] = ts;
	            str[1] = null;
            }
            else 
            {
	            str[0] = ts.substring(0, pos);
	            str[1] = ts.substring(pos+1, ts.length());
            }
            // Scales the picture into the bar inside its frame; episode 2 keeps the aspect ratio
            // by using the width scale for both axes.
            scal_x = (bar_width - brd1 - brd2 * 2) * 1.0f / data.bmp.getWidth();
            scal_y = (bar_height - brd1 - brd2 * 2) * 1.0f / data.bmp.getHeight();
            if (tek_episode == 1) scal_y = scal_x;
        }
        /**
         * Renders the card into bmp: white frame, picture, the name under the picture in episode
         * 2, then a selection frame or red tint for SELECTED or WRONG. Only bars whose entry is on
         * screen (state 2) are drawn.
         */
        public void RedrawBmp()
        { 
        	if (buf_elem.state != 2) return;
        	tmp_canvas.setBitmap(bmp);
            int brd12, k;
            brd12 = brd1 + brd2;
            tmp_canvas.drawColor(Color.BLACK);
            tmp_paint.setColor(Color.WHITE);
            tmp_canvas.drawRect(0, 0, bar_width - brd1, bar_height - brd1, tmp_paint);
            tmp_matrix.setScale(scal_x, scal_y);
            tmp_matrix.postTranslate(brd1, brd1);
            tmp_canvas.drawBitmap(data.bmp, tmp_matrix, null);

            if (tek_episode == 1)
            {
                if (bar_width >= 90) 
                	tmp_paint.setTypeface(font1);
                else tmp_paint.setTypeface(Typeface.DEFAULT);
                k = brd12;
                if (str[1] == null)
                {
		        	tmp_paint.setTextSize(1.0f * bar_width / 5);	// размер шрифта в пикселях
                	k *= 2;
	                DrawStringInRect(tmp_canvas, brd12, bar_width - k, bar_width - brd12, bar_height - k, str[0], 
	                		color_bar_info, color_bar_info);
                }
                else
                {
        	        float fs= 1.0f * bar_width / 7;			// размер шрифта в пикселях
        	        if (fs < 7) fs = 7;
        	        tmp_paint.setTextSize(fs);
                	// h is the half of the text area given to each name line; when it is under 1.3
                	// times the font size, k moves both lines further from the bottom edge.
                	int h = (bar_height - bar_width + k) / 2;
                	if (h < 1.3f * fs) k *= 4;
                    DrawStringInRect(tmp_canvas, brd12, bar_width - k, bar_width - brd12, bar_height - k - h, str[0], 
                    		color_bar_info, color_bar_info);
                    DrawStringInRect(tmp_canvas, brd12, bar_width - k + h, bar_width - brd12, bar_height - k, str[1],
                    		color_bar_info, color_bar_info);
                }
            }

            if (state == BarStates.SELECTED || state == BarStates.WRONG)
            {      
                if (state == BarStates.SELECTED)
                {
	                tmp_paint.setColor(color_bar_info);
	                tmp_paint.setStyle(Paint.Style.STROKE);
	                tmp_paint.setStrokeWidth(0.1f * bar_width);
	                tmp_canvas.drawRect(brd1, brd1, bar_width - brd1 * 2, bar_height - brd1 * 2, tmp_paint);
	                tmp_paint.reset();
	                tmp_paint.setAlpha(60);
                }
                if (state == BarStates.WRONG)
                {
                	tmp_paint.setColor(Color.RED);
			        tmp_paint.setAlpha(99);			// прозрачность
                }
                tmp_canvas.drawRect(brd1, brd1, bar_width - brd1 * 2, bar_height - brd1 * 2, tmp_paint);
                tmp_paint.setAlpha(0);
            }
        }
        /**
         * Removes the card from play and makes every live card above it in the column fall. While
         * more cards remain than bars, the bar is refilled from a random reserve entry and parked
         * above the grid to fall in; otherwise it is blanked.
         */
        public void Clear()
        {
        	buf_elem.state = 0; 
            for (int p=0; p<col_bars; p++)
	            if (bars[p].buf_elem.state > 0 && bars[p].x_cell == x_cell && bars[p].y_cell < y_cell)
	                bars[p].state = BarStates.FALL;
            // user_words is already counted down by the caller, so a refill happens only while
            // unused reserve entries remain.
            if (user_words > col_bars)
            {
            	int[] m = new int[buffer_size];
            	int m_len = 0, r;
    			for (int i=0; i<buffer_size; i++)
    				if (buffer[i].state == 1)
    				{
    					m[m_len] = i;
    					m_len++;
    				}
	            state = BarStates.FALL;
	            r = rnd.nextInt(m_len);
	            if (data != null && data.bmp != null) data.bmp.recycle();
	            data = LoadBinData(new Names[]{buffer[m[r]].names}, language)[0];
	            SetBuffElem(buffer[m[r]], false);
	            RedrawBmp();
	            // Parks the new card one row above the grid, or two rows when another bar already
	            // waits at row -1 in this column.
	            y_cell = -1;
	            for (int p2=0; p2<col_bars; p2++)
	                if (bars[p2].x_cell == x_cell && bars[p2].y_cell == -1 && bars[p2] != this)
	                    y_cell = -2;
	            y = y_cell * bar_height; 
            } 
            else
            {
            	tmp_canvas.setBitmap(bmp);
	            tmp_canvas.drawColor(Color.BLACK);
	            state = BarStates.NORMAL;
	            data = null;
            }
        }
	}
    class BoxLevel
    {
    	int x, y, state;	// 0 - открыт, 1..3 - количество звезд, -1 - закрыт
    }
	/**
	 * A picture record: its byte offset and size in data.bin, its group indexes, and how many of
	 * the first ones are base groups.
	 */
	class Names
    {
        int offset, size, col_based_groups, groups[];
    }
    /**
     * A group from data.bin with its caption, difficulty and member names; diff_names marks
     * members whose link is not a base one; exceps and exceps2 list group indexes that FillBuffer
     * and E2_FillBuffer also exclude.
     */
    class Group
    {
        String descr;
        int hard, col_elems, col_based_exceps;
        boolean e2_enabled = true;
        Names[] names;
        int[] exceps;
        int[] exceps2;
        boolean[] diff_names;
    }
    /**
     * One decoded record: picture plus name, comment and picture text in the requested language.
     */
    class BinData
    {
        Bitmap bmp;
        String name;
        String bmp_text;
        String comment;
    }
    class MenuBtn
    {
    	int x, y, diff;
    	boolean enabled;
    	String str;
    	int val;
    }
    /**
     * Modes dispatched by DrawThread.run; each handler sets the next one itself.
     */
    enum GameModes
    {
    	LOGO, MENU, MENU_LEVELS, START_GAME, GENERATE_ZAD, WAIT_ANSWER, USER_ANSWER,
            RIGHT_ANSWER, FALLS, E2_SHOW_RIGHT, WRONG_ANSWER, LEVEL_WIN, LEVEL_LOSE, ZOOM_FACE
    }
    /**
     * Bar display and motion states: NORMAL rests, FALL moves in FALLS or LEVEL_LOSE, SELECTED and
     * WRONG add overlays in RedrawBmp.
     */
    enum BarStates {NORMAL, SELECTED, WRONG, FALL}
    
	/**
	 * Loads a bitmap from the gfx asset folder as RGB_565, returning null when the file cannot be
	 * opened.
	 */
	public Bitmap LoadImage(String filename)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig= Bitmap.Config.RGB_565;
		try  
		{
	        InputStream is = assets.open("gfx/" + filename);
	        InputStream buffer = new BufferedInputStream(is);
			Bitmap tmp_bmp = BitmapFactory.decodeStream(buffer, null, opts);
			buffer.close();
			bitmap = tmp_bmp;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * Sums per-character advance widths for text at the paint's current size and scale.
	 */
	public float GetTextWidth(Paint paint, String text)
	{
		float[] w = new float[text.length()];
		paint.getTextWidths(text, w);
		float wt = 0;
		for (int i=0; i<text.length(); i++)
			wt += w[i];
		return wt;
	}
    public BinData[] LoadBinData(Names[] nams, int lang)     // загружает из файла, возвр - массив создается каждый раз
	{
		byte[] b;
        int size, len = nams.length;
        int nom;
        boolean sorted;
        int max_size = 0, tmp;
        int[] mass_offsets = new int[len], mass_offsets_ndx = new int[len];

        // Remembers each request's position so results go back in the caller's order after the
        // reads are sorted.
        for (int i=0; i<len; i++)
        {
            mass_offsets[i] = nams[i].offset;
            mass_offsets_ndx[i] = i;
            if (max_size < nams[i].size) max_size = nams[i].size;
        }
        b = new byte[max_size];

        // Bubble-sorts the offsets, ending early on a pass without swaps, so the file can be read
        // in a single forward pass.
        for (int i=0; i<len; i++)
        {
            sorted = true;
            for (int j=0; j<len-1; j++)
                if (mass_offsets[j] > mass_offsets[j+1])
                {
                    tmp = mass_offsets[j];
                    mass_offsets[j] = mass_offsets[j + 1];
                    mass_offsets[j + 1] = tmp;
                    tmp = mass_offsets_ndx[j];
                    mass_offsets_ndx[j] = mass_offsets_ndx[j + 1];
                    mass_offsets_ndx[j + 1] = tmp;
                    sorted = false;
                }
            if (sorted) break;
        }

        BinData[] res = new BinData[len];
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inPreferredConfig= Bitmap.Config.RGB_565;
	    InputStream is; 
	    int[] b32 = new int[6];
    	try
    	{
			is = assets.open("data.bin");
    		int skip, l, p;
    		size = 0;
        
            // For each record the stream is skipped from the end of the previous record. The first
            // skip adds begin_offset; later ones subtract the previous offset plus size.
            for (int nom_nams=0; nom_nams<len; nom_nams++)
            {
                nom = mass_offsets_ndx[nom_nams];
                res[nom] = new BinData();
                skip = mass_offsets[nom_nams];
                if (nom_nams > 0) size += mass_offsets[nom_nams-1]; 
                else skip += begin_offset; 
                skip -= size;
                size = nams[nom].size;
                is.skip(skip);
	            is.read(b, 0, size);
	            // Six unsigned length bytes start every record: names, comments and picture texts,
	            // each as an English and a Russian length.
	            for (int i=0; i<6; i++)
	            {
	            	b32[i] =  (b[i] << 24) >>> 24;
	            }
	            // Text sections are decoded only for a real language; -1 loads the picture alone.
	            if (lang >= 0)
	            {
	                l = b32[0] + 6 + b32[1];
	            	 
	                for (int i=6; i<l; i++) b[i] = (byte) ~b[i];
	            	if (lang == 0) res[nom].name = new String (b, 6, b32[0], "Cp1251");
	            	if (lang == 1) res[nom].name = new String (b, b32[0] + 6, b32[1], "Cp1251");
	                p = l;
		            l = b32[2] + l + b32[3];
	                for (int i=p; i<l; i++) b[i] = (byte) ~b[i];
	            	if (lang == 0 && b32[2] > 0) res[nom].comment = new String (b, p, b32[2], "Cp1251");
	            	if (lang == 1 && b32[3] > 0) res[nom].comment = new String (b, b32[2] + p, b32[3], "Cp1251");
	                p = l;
		            l = b32[4] + p + b32[5];
	                for (int i=p; i<l; i++) b[i] = (byte) ~b[i];
	            	if (lang == 0 && b32[4] > 0) res[nom].bmp_text = new String (b, p, b32[4], "Cp1251");
	            	// With no English picture text the Russian one is used in both languages.
	            	if ((lang == 1 || b32[4] == 0) && b32[5] > 0) res[nom].bmp_text = new String (b, b32[4] + p, b32[5], "Cp1251");
	            }
	            // The picture bytes follow the six lengths and all six text sections.
	            l = 6;
	            for (int i=0; i<6; i++) l += b32[i];
	            // Records with no picture bytes get a blank bitmap on which the picture text is
	            // drawn.
	            if (size - l < 1)
	            {
	            	res[nom].bmp = Bitmap.createBitmap(DEF_WIDTH, DEF_HEIGHT, Bitmap.Config.ARGB_8888);
	            	if (res[nom].bmp_text != null) CreatePicBMP(res[nom].bmp, res[nom].bmp_text);
	            }
	            else res[nom].bmp = BitmapFactory.decodeByteArray(b, l, size - l, opts);
            }
            is.close();
    	}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    		res = null;
    	}
        return res;
	}
    /**
     * Draws the '|'-separated lines of str centred on a white DEF_WIDTH by DEF_HEIGHT bitmap, each
     * line sized by its length and the lines spaced with equal gaps.
     */
    public void CreatePicBMP(Bitmap bmp, String str)
    {
    	tmp_canvas.setBitmap(bmp);
        tmp_canvas.drawColor(Color.WHITE);
    	String[] ss;
    	tmp_paint.setColor(Color.BLACK);
        tmp_paint.setTypeface(font1);
        ss = str.trim().split("\\|");
    	int len = ss.length;
    	int[] ss_w = new int[len], ss_h = new int[len];
    	float[] ss_s = new float[len];
    	Rect bounds = new Rect();
    	int k, h_text = 0;
    	for (int i=0; i<len; i++)
    	{
    		k = ss[i].length();
    		// Shorter lines get larger text: for example, 2 letters give size 1.6 * 256 / 2 =
    		// 204.8 and 4 letters give 102.4.
    		if (k < 2) k = 2; 
    		ss_s[i] = 1.6f * DEF_WIDTH / k;
        	tmp_paint.setTextSize(ss_s[i]);
    	    tmp_paint.getTextBounds(ss[i], 0, ss[i].length(), bounds);
    	    ss_w[i] = bounds.width() - bounds.left;
    	    ss_h[i] = bounds.height() - bounds.bottom;  
        	h_text += ss_h[i];
    	}
    	// Equal gaps above, between and below the lines share the height left over.
    	int dy = (DEF_HEIGHT - h_text) / (len + 1);
    	h_text = 0;
    	for (int j=0; j<len; j++)
    	{
        	h_text += ss_h[j] + dy;
        	tmp_paint.setTextSize(ss_s[j]);
        	tmp_canvas.drawText(ss[j], (DEF_WIDTH - ss_w[j]) / 2, h_text, tmp_paint);
        }
    }
    /**
     * Reads four bytes as a big-endian int, masking each so sign bits do not spread; for example,
     * 00 00 01 02 gives 258.
     */
    public static int bytesToInt(byte[] bytes, int offset) 
    {
    	return 
    		(bytes[offset] << 24) & 0xFF000000 |
    		(bytes[offset+1] << 16) & 0x00FF0000 |
    		(bytes[offset+2] << 8) & 0x0000FF00 |
    		(bytes[offset+3] << 0) & 0x000000FF; 
    }
}
