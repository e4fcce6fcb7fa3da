/*
 * Runs a tower-climbing game on a MIDP Canvas. A thread started in the constructor loops every 40
 * ms through run(), which drives a numbered state machine: level intro, rocket arrival, play, life
 * lost, level complete, game over, and the pause and quit prompts. Key callbacks only set flags or
 * switch states. In play, each loop updates enemies, lifts and the hero, and render() then draws
 * the scene into an off-screen buffer that paint() copies out. Positions are a height and an angle
 * on a cylinder, turned into a horizontal offset through a scaled sine table, so the hero stays
 * centred while the tower turns and scrolls.
 */
package com.talbevan.tower;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks run on the UI thread and only set flags or switch states. All movement and drawing
 * runs on the thread started at the end of the constructor; of these methods, only render() is
 * synchronized.
 */
public class GameScreen extends Canvas implements Runnable {

    /**
     * Sound numbers passed to this player: 0 on level complete, 1 on game over, 2 when a shot
     * hits, 3 when firing, 4 when the hero is hit.
     */
    public SPlayer player = new SPlayer();
    public int screenWidth;
    public int screenHeight;

    /**
     * The whole frame is composed here by render(), so paint() only has to copy one finished
     * image.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private Image spritesImage;
    private Image messageImage;
    private Image bottomImage;
    private Image yesNoImage;
    private Image stairImage;
    private Image liftImage;
    private Image liftPlatformImage;
    private Image aliensImage;
    private Image waterImage;
    private Image rocketImage;
    private Image fireImage;
    private Image bossImage;
    private Image starImage;
    private Image topImage;
    private Image digitsImage;
    private Image stripeImage;
    private Image liftShaftImage;
    private Image towerImage;
    private Thread thread;

    /**
     * Replaced in the constructor by 35% of the screen width; for example, a 240-pixel screen
     * gives 84.
     */
    private int towerRadius = 60;
    // height of the hero on the tower and his angle around it
    private int heroY;
    /**
     * Kept in 0..359 by move(), which steps it 5 degrees per tick.
     */
    private int heroAngle;
    /**
     * Highest heroY reached on this level. Score is only added when this record is beaten, so
     * climbing back over old ground earns nothing.
     */
    private int maxHeight;
    /**
     * Indexes levelColors and the per-level arrays, and is appended to the level resource name.
     */
    private int level = 0;
    /**
     * 0 idle, 1 playing, 2 life lost, 3 game over, 4 level completed, 5 quit prompt, 6 paused, 7
     * level intro, 8 all levels done, 9 rocket arriving, 10 rocket leaving.
     */
    private int state = 0;
    /**
     * The state to return to when the pause or quit prompt is dismissed.
     */
    private int savedState = 0;

    /**
     * Acts as a one-shot press: move() clears it every tick, while left and right stay set until
     * their keys are released.
     */
    private boolean upPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * Set by paint() after the buffer has been copied. run() renders again only when it is true,
     * so the game thread never redraws faster than the screen shows frames.
     */
    private boolean repainted = false;
    /**
     * While true, move() drops the hero 4 units per tick and looks for ground under him.
     */
    private boolean falling = false;

    private Random random = new Random();
    private int score;
    private int lives;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Index 0 is shown after falling off the bottom, 1 on game over, 2 on level complete, 3 while
     * paused, 4 for the quit prompt and 5 after the last level. drawMessage treats index
     * messages.length as the level number.
     */
    private final String[] messages = {"\u041e\u0439!", "\u041a\u043e\u043d\u0435\u0446 \u0438\u0433\u0440\u044b",
            "\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u043f\u0440\u043e\u0439\u0434\u0435\u043d!",
            "\u041f\u0430\u0443\u0437\u0430", "\u0422\u044b \u0443\u0432\u0435\u0440\u0435\u043d?",
            "\u0418\u0433\u0440\u0430 \u041f\u0440\u043e\u0439\u0434\u0435\u043d\u0430!"};
    /**
     * run() subtracts 200 per loop, so 1500 lasts 8 loops and 3000 lasts 15.
     */
    private int messageTimer = 0;
    private int messageIndex = 0;

    // sine table scaled by the tower radius
    private short[] projection;

    // sin(i - 90) * 1000 for i in 0..180
    private final short[] sineTable = {-1000, -999, -999, -998, -997, -996, -994, -992, -990, -987, -984, -981, -978, -974, -970, -965,
            -961, -956, -951, -945, -939, -933, -927, -920, -913, -906, -898, -891, -882, -874, -866, -857, -848,
            -838, -829, -819, -809, -798, -788, -777, -766, -754, -743, -731, -719, -707, -694, -681, -669, -656,
            -642, -629, -615, -601, -587, -573, -559, -544, -529, -515, -499, -484, -469, -453, -438, -422, -406,
            -390, -374, -358, -342, -325, -309, -292, -275, -258, -241, -224, -207, -190, -173, -156, -139, -121,
            -104, -87, -69, -52, -34, -17, 0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241, 258,
            275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 453, 469, 484, 499, 515, 529, 544, 559, 573, 587,
            601, 615, 629, 642, 656, 669, 681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838,
            848, 857, 866, 874, 882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978,
            981, 984, 987, 990, 992, 994, 996, 997, 998, 999, 999, 1000};

    /**
     * One colour per level; the array length is also the number of levels.
     */
    public final int[] levelColors = {0x0000FF, 0xFF0000, 0x8000, 0x808000, 0x800080, 0x8080, 0x808080, 0x804040};

    /**
     * Per level, one row per stair: [0] height, [1] start angle, [2] arc length in degrees.
     */
    public int[][][] stairs = new int[0][][];
    /**
     * Per level, one row per lift: [0] bottom height, [1] angle, [2] travel, [3] current height,
     * [4] wait counter at the top, [5] 1 while rising.
     */
    public int[][][] lifts = new int[0][][];
    /**
     * Per level, one row per door: [0] height, [1] start angle, [2] drawn height, [3] index of the
     * door it leads to.
     */
    public int[][][] doors = new int[0][][];
    /**
     * Per level, one row per enemy: [0] height, [1] angle, [2] type, [3] 0 alive, above 0 dying
     * frame, -1 gone, [4] base height, [5] vertical range, [6] vertical speed, [7] base angle, [8]
     * angular range, [9] angular speed, [10] phase offset.
     */
    public int[][][] enemies = new int[0][][];

    /**
     * Scratch space reused by drawTower to collect the projected x of each 15-degree stair
     * segment.
     */
    private int[] leftStairs = new int[20];
    private int[] rightStairs = new int[20];
    private int leftStairCount;
    private int rightStairCount;
    /**
     * 0 after moving right (angle increasing), 1 after moving left; it picks the sprite row and
     * the direction of a shot.
     */
    private int facing = 0;
    /**
     * Cycles 0..3 while walking to choose walk frames.
     */
    private int walkStep = 0;
    private int spriteWidth;
    private int spriteHeight;
    private int alienWidth;
    private int alienHeight;
    private int digitWidth;
    private int digitHeight;
    private int stairWidth;
    private int shaftWidth;
    private int shaftHeight;
    private int platformWidth;
    private int platformHeight;
    /**
     * A cell in the 6-column sprite sheet: column heroFrame%6, row heroFrame/6.
     */
    private int heroFrame = 0;
    /**
     * -1 when not turning; otherwise counts through 0..2 for the turn-around frames.
     */
    private int turnStep = -1;
    /**
     * Screen rows that bound the visible tower; towerBottom is recomputed every frame by
     * drawTower.
     */
    private int towerTop;
    private int towerBottom;
    private int centerX;
    /**
     * -1 when idle. 0..4 play the door animation, 5 carries the hero to the target door, 6 and 7
     * finish the exit.
     */
    private int doorStep;
    /**
     * Row in doors of the door the hero is travelling to.
     */
    private int doorIndex;
    /**
     * -1 when idle; 0..10 count the knock-back after an enemy touch.
     */
    private int hitStep;
    /**
     * Animation counter, advanced once per game loop and wrapped at 1000000.
     */
    private int tick = 0;
    /**
     * Left edge of the rocket sprite; it is off screen once it reaches screenWidth.
     */
    private int rocketX;
    private int rocketWidth;
    private int rocketHeight;
    /**
     * Loops the rocket has waited at the centre. render() also uses it to decide whether the hero
     * is drawn.
     */
    private int rocketPause;
    /**
     * Shot position in degrees from the hero. Only values strictly between -40 and 40 mean a shot
     * is in flight, so 80 and -80 both mean no shot.
     */
    private int shotAngle;
    private int fireWidth;
    private int fireHeight;
    /**
     * Height the shot was fired from; it does not change while the shot flies.
     */
    private int shotHeight;
    private int waterWidth;
    private int bossWidth;
    private int bossHeight;
    /**
     * Each star holds [0] a height offset and [1] an angle.
     */
    private int[][] stars;
    /**
     * Shared between loadLevel and readShort, which reads from whatever stream loadLevel has
     * opened.
     */
    private InputStream levelStream = null;

    public GameScreen()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        boolean activated = true;
        try {
            // An existing record whose first byte is 1 marks the copy as activated. An empty store
            // leaves activated true.
            RecordStore store = RecordStore.openRecordStore("pra", true );
            if ( store.getNumRecords() > 0 )
            {
                RecordEnumeration records = store.enumerateRecords( null, null, false );
                activated = records.nextRecord()[0]==1;
            }
            store.closeRecordStore();
        } catch (Exception ex){}

        // When not activated, a stamp made from the current year, the zero-based month times 13
        // and the day times 169 must equal the MIDlet-Value property. Otherwise the constructor
        // returns before loading images or starting the thread.
        if ( !activated )
        {
            int expected = 0;
            if ( GameMidlet.midlet.getAppProperty("MIDlet-Value") != null )
                    expected = Integer.parseInt( GameMidlet.midlet.getAppProperty("MIDlet-Value") );

            Calendar calendar = Calendar.getInstance();
            int stamp = calendar.get( Calendar.YEAR )
                    + calendar.get( Calendar.MONTH )*13
                    + calendar.get( Calendar.DAY_OF_MONTH )*13*13;

            if ( stamp != expected )
                return;

            // On a match, stores a record holding 1 so later launches pass the first check.
            try {
                RecordStore store = RecordStore.openRecordStore("pra", true );
                byte[] data = { 1 };
                store.addRecord( data, 0, 1 );
                store.closeRecordStore();
            } catch (Exception e){ System.out.println( e ); }
        }

        // One empty row per level; loadLevel fills only the current one.
        stairs = new int[levelColors.length][0][0];
        lifts = new int[levelColors.length][0][0];
        doors = new int[levelColors.length][0][0];
        enemies = new int[levelColors.length][0][0];
        // Full-screen off-screen frame that render() draws into.
        buffer = Image.createImage( screenWidth, screenHeight );
        bufferGraphics = buffer.getGraphics();

        try {
            messageImage = Image.createImage("/img/message.png");
            spritesImage = Image.createImage("/img/sprites.png");
            bottomImage = Image.createImage("/img/bottom.png");
            yesNoImage = Image.createImage("/img/yesno.png");
            stairImage = Image.createImage("/img/stair.png");
            liftImage = Image.createImage("/img/lift.png");
            liftPlatformImage = Image.createImage("/img/liftplatform.png");
            aliensImage = Image.createImage("/img/aliens.png");
            waterImage = Image.createImage("/img/water.png");
            rocketImage = Image.createImage("/img/rocket.png");
            fireImage = Image.createImage("/img/fire.png");
            bossImage = Image.createImage("/img/boss.png");
            starImage = Image.createImage("/img/star.png");
            topImage = Image.createImage("/img/top.png");
            digitsImage = Image.createImage("/img/digits.png");
        } catch ( Exception ex ){}
        // The digits image holds ten glyphs side by side, one per digit value.
        digitWidth = digitsImage.getWidth()/10;
        digitHeight = digitsImage.getHeight();

        // A column of repeated lift tiles taller than the screen. drawTower clips it to the
        // stretch between a lift's bottom and its platform.
        liftShaftImage = Image.createImage( liftImage.getWidth(), screenHeight + 16 );
        Graphics shaftGraphics = liftShaftImage.getGraphics();
        for ( int i = 0; i < 2*(screenHeight + 16)/liftImage.getHeight(); i++ )
            shaftGraphics.drawImage( liftImage, 0, i*liftImage.getHeight(), 0 );

        // Sheet grids: sprites 6x7, aliens 3x3, rocket 2 frames, fire 2 frames, boss 3x2.
        spriteWidth = spritesImage.getWidth()/6;
        spriteHeight = spritesImage.getHeight()/7;
        alienWidth = aliensImage.getWidth()/3;
        alienHeight = aliensImage.getHeight()/3;
        rocketWidth = rocketImage.getWidth()/2;
        rocketHeight = rocketImage.getHeight();
        fireWidth = fireImage.getWidth()/2;
        fireHeight = fireImage.getHeight();
        waterWidth = waterImage.getWidth();
        bossWidth = bossImage.getWidth()/3;
        bossHeight = bossImage.getHeight()/2;
        towerTop = 10;
        towerBottom = screenHeight - 1 - bottomImage.getHeight();
        centerX = screenWidth/2;
        towerRadius = 35*screenWidth/100;
        projection = new short[ sineTable.length ];

        // Entry i becomes towerRadius*sin(i-90)/entry 160, so an offset of 70 degrees lands
        // exactly on the silhouette edge and larger offsets lie slightly outside it; this lets
        // stairs just behind the tower poke out. With radius 84, entry 160 is 84 and entry 90 is
        // 0.
        for ( int i = 0; i < sineTable.length; i++ )
            projection[i] = (short )( towerRadius*sineTable[i]/sineTable[160] );

        shaftWidth = liftShaftImage.getWidth();
        shaftHeight = liftShaftImage.getHeight();
        platformWidth = liftPlatformImage.getWidth();
        platformHeight = liftPlatformImage.getHeight();
        stairWidth = stairImage.getWidth();

        // Started last so every image and size the loop reads is already set.
        thread = new Thread( this );
        thread.start();
    }

    /**
     * Begins a new game at the chosen level with 3 lives and zero score.
     */
    public final void startLevel( int startLevel )
    {
        player.stopTitleMusic();
        level = startLevel;
        score = 0;
        lives = 3;
        initLevel();
    }

    /**
     * Empties every level's arrays, then fills only the current level from its resource.
     */
    public final void loadLevel()
    {
        for ( int i = 0; i < stairs.length; i++ )
        {
            stairs[i] = new int[0][0];
            lifts[i] = new int[0][0];
            doors[i] = new int[0][0];
            enemies[i] = new int[0][0];
        }
        try {
            // The resource has four sections (stairs, lifts, doors, enemies). Each is a two-byte
            // count followed by fixed-size records of unsigned bytes, with heights scaled by 8 and
            // angles by 5.
            levelStream = this.getClass().getResourceAsStream( "/l/l" + level );
            int count = this.readShort();
            stairs[level] = new int[count][3];
            for ( int i = 0; i < count; i++ )
            {
                // Stair record: height byte*8, angle byte*5, arc byte*5. For example, bytes 3, 20,
                // 9 give height 24, angle 100, arc 45.
                stairs[level][i][0] = levelStream.read() * 8;
                stairs[level][i][1] = levelStream.read() * 5;
                stairs[level][i][2] = levelStream.read() * 5;
            }
            count = readShort();
            lifts[level] =  new int[count][6];
            for ( int i = 0; i < count; i++ )
            {
                // Lift record: bottom height*8, angle*5, travel*8.
                lifts[level][i][0] = levelStream.read() * 8;
                lifts[level][i][1] = levelStream.read() * 5;
                lifts[level][i][2] = levelStream.read() * 8;
                // Each lift starts at rest with wait and direction cleared; initLevel then puts
                // its current height at the bottom.
                lifts[level][i][4] = lifts[level][i][5] = lifts[level][i][3] = 0;
            }
            count = this.readShort();
            doors[level] = new int[count][4];
            for ( int i = 0; i < count; i++ )
            {
                doors[level][i][0] = levelStream.read() * 8;
                doors[level][i][1] = levelStream.read() * 5;
                // Doors are always 24 units tall.
                doors[level][i][2] = 24;
                // Raw byte, used as the row of the destination door.
                doors[level][i][3] = levelStream.read();
            }

            count = readShort();
            enemies[level] = new int[count][11];
            for ( int i = 0; i < count; i++ )
            {
                enemies[level][i][0] = levelStream.read() * 8;
                enemies[level][i][1] = levelStream.read() * 5;
                // High nibble is the type and low nibble the vertical speed. For example, byte 35
                // gives type 2 and speed 3.
                int packed = levelStream.read();
                enemies[level][i][2] = packed/16;
                enemies[level][i][3] = 0;
                // The current height and angle start at their bases ([4] and [7]), which
                // updateEnemies oscillates around.
                enemies[level][i][4] = enemies[level][i][0];
                enemies[level][i][5] = levelStream.read();
                enemies[level][i][6] = packed%16;
                enemies[level][i][7] = enemies[level][i][1];
                enemies[level][i][8] = levelStream.read();
                enemies[level][i][9] = levelStream.read();
                enemies[level][i][10] = levelStream.read();
            }
            levelStream.close();
        } catch( Exception e ) {System.out.println(e);}
    }

    /**
     * Reads a big-endian unsigned 16-bit value: bytes 1 and 44 give 300.
     */
    public final int readShort() throws Exception
    {
        return levelStream.read()*256 + levelStream.read();
    }

    /**
     * Resets everything for the current level and starts its intro message. The loaded data is
     * kept, but lifts and enemies are reset here.
     */
    public final void initLevel()
    {
        loadLevel();
        stripeImage = null;
        // A 1-pixel column in the level colour with black 8-pixel dashes every 16 pixels.
        // drawTower repeats it to draw the tower's vertical seams.
        stripeImage = Image.createImage( 1,  screenHeight + 16 );
        Graphics stripeGraphics = stripeImage.getGraphics();
        stripeGraphics.setColor( levelColors[ level ] );
        stripeGraphics.fillRect( 0, 0, 1, screenHeight + 16 );
        stripeGraphics.setColor( 0 );
        for ( int i = 0; i < screenHeight + 16; i+=16 )
            stripeGraphics.fillRect( 0, i, 1, 8 );

        // The hero stands at height 8, which is where a stair at height 0 puts him, since standing
        // height is stair height plus 8.
        heroY = 8;
        maxHeight = 8;
        heroAngle = 10;
        heroFrame = 0;
        falling = false;
        doorStep = -1;
        hitStep = -1;
        // Parks the rocket just left of the screen, ready for the intro flight.
        rocketX = -rocketWidth;
        // 80 is outside the -40..40 flight range, so no shot is active.
        shotAngle = 80;
        for ( int i = 0; i < enemies[level].length; i++ )
            enemies[level][i][3] = 0;

        for ( int i = 0; i < lifts[level].length; i++ )
            lifts[level][i][3] = lifts[level][i][0] ;

        // Star heights are drawn from the current towerBottom-towerTop span, and angles from the
        // full circle.
        stars = new int[20][2];
        for ( int i = 0; i < 20; i++ )
        {
            stars[i][0] = rand( towerBottom - towerTop );
            stars[i][1] = rand( 360 );
        }

        towerImage = null;
        // Level-coloured tower face with a black line every 8 rows. drawTower shifts it by heroY%8
        // so the lines scroll.
        towerImage = Image.createImage( towerRadius*2, screenHeight + 8 );
        Graphics towerGraphics = towerImage.getGraphics();
        towerGraphics.setColor( levelColors[level] );
        towerGraphics.fillRect( 0,0, towerRadius*2, screenHeight + 8 );
        towerGraphics.setColor( 0 );
        for ( int i = 0; i < screenHeight + 8; i+=8 )
            towerGraphics.drawLine( 0, i, towerRadius*2, i );

        // State 7 shows the level number for 8 loops; run() then moves on to the rocket intro.
        messageTimer = 1500;
        state = 7;
    }

    public final void levelCompleted()
    {
        // Clears held keys so the hero does not start the next level walking.
        rightPressed = leftPressed = upPressed = false;
        if ( level < levelColors.length - 1 )
        {
            level++;
            initLevel();
        }
        else
        {
            // Past the last level: show message 5, draw once, and save the score. run() returns to
            // the menu when the timer runs out.
            state = 8;
            messageIndex = 5;
            messageTimer = 1500;
            render();
            repaint();

            GameMidlet.menuScreen.saveHighscore( score, level );
        }
    }

    /**
     * Handles one play tick of walking, landing, lift and door activation, knock-back and falling,
     * and then chooses the sprite frame.
     */
    public final void move()
    {
        boolean turned = false;

        if ( rightPressed && !falling && hitStep == -1 )
        {
            if ( facing == 1 )
                facing = 0;
            heroAngle = ( heroAngle + 5 ) % 360;
            turned = true;
        }

        if ( leftPressed && !falling && hitStep == -1 )
        {
            if ( facing == 0 )
                facing = 1;
            // Wraps below zero without a modulo: 3 becomes 358.
            heroAngle = ( heroAngle >= 5 ) ? heroAngle - 5 : 355 + heroAngle;
            turned = true;
        }

        // Ground is only searched after a step or while falling. A hero standing still is never
        // tested, so he cannot start falling unless he moves or is knocked back.
        if ( ( turned || falling ) && hitStep == -1 )
        {
            int top = -1;
            for ( int i = 0; i < stairs[level].length; i++ )
            {
                // A stair counts if its height is within 16 below the hero's feet. Standing on it
                // puts heroY at height+8.
                if ( heroY-16 <= stairs[level][i][0] && stairs[level][i][0] <= heroY )
                {
                    // The angle past the stair start, wrapped to 0..359, must be inside the arc.
                    // With the stair at 100 and arc 45, the hero at 130 gives 30 and lands, but at
                    // 90 it gives 350 and misses.
                    int diff = heroAngle - stairs[level][i][1];
                    if ( diff < 0 )
                        diff +=360;

                    // Among several candidates, the highest surface wins.
                    if ( diff <= stairs[level][i][2] && stairs[level][i][0] + 8 > top )
                        top = stairs[level][i][0] + 8;
                }
            }

            for ( int i = 0; i < lifts[level].length; i++ )
            {
                if ( heroY - 16 <= lifts[level][i][3] && lifts[level][i][3] <= heroY )
                {
                    int diff = heroAngle - lifts[level][i][1];
                    // Within 10 degrees either way, with the two ranges near ±360 covering the
                    // wrap at 0.
                    if ( diff <= -350 || diff >= -10 && diff <= 10 || diff >= 350 )
                        if ( lifts[level][i][3]+ 8 > top )
                            top = lifts[level][i][3] + 8;
                }
            }

            // Every surface gives at least 8, so a positive top means ground was found.
            if ( top > 0 )
            {
                heroY = top;
                falling = false;
            }
            else
                falling = true;
        }

        if ( upPressed && hitStep == -1 )
        {
            for ( int i = 0; i < lifts[ level ].length; i++ )
            {
                // A lift only starts when it is resting at its bottom and the hero stands exactly
                // on it.
                if ( lifts[level][i][3] == lifts[level][i][0] && lifts[level][i][0] + 8 == heroY )
                {
                    int diff = heroAngle - lifts[level][i][1];
                    if ( diff <= -350 || diff >= -10 && diff <= 10 || diff >= 350 )
                    {
                        // Lifting it 3 units moves it off its bottom height, so updateLifts stops
                        // skipping it and keeps it rising.
                        lifts[level][i][3] = lifts[level][i][0] + 3;
                        lifts[level][i][5] = 1;
                        lifts[level][i][4] = 0;
                        heroY += 3;
                    }
                }
            }

            for ( int i = 0; i < doors[level].length; i++ )
            {
                if ( heroY == doors[level][i][0] )
                {
                    // Doors are entered at their centre, start angle + 7, and only at exactly the
                    // door's height.
                    int diff = heroAngle - (doors[level][i][1] + 7) % 360;
                    if ( diff <= -350 || diff >= -10 && diff <= 10 || diff >= 350 )
                    {
                        doorStep = 0;
                        doorIndex = doors[level][i][3];
                        // Snaps the hero to the door centre; updateHero then runs the door
                        // sequence from doorStep 0.
                        heroAngle = ( doors[level][i][1] + 7 ) % 360;
                    }
                }
            }

        }

        upPressed = false;
        // Knock-back drops the hero 4 units on each of 10 ticks, then hands over to normal
        // falling.
        if ( hitStep != -1 )
        {
            if ( hitStep < 10 )
            {
                hitStep++;
                heroY -= 4;
            }
            else
            {
                hitStep = -1;
                falling = true;
            }
        }

        if ( falling )
            heroY -= 4;

        heroFrame = 3 * facing;

        // walkStep 1, 2, 3, 0 adds 1, 0, 2, 0 to the base frame, giving a step-stand-step cycle.
        if( rightPressed || leftPressed )
        {
            walkStep = ( walkStep + 1 ) % 4;
            if ( walkStep < 3 )
                heroFrame += walkStep%2;
            else if ( walkStep == 3 )
                heroFrame += 2;
        }

        // Rows 4 and 5 hold the hit frames for each facing. Row 6 holds two alternating fall
        // frames per facing, and late knock-back reuses them.
        if ( hitStep != -1 )
        {
            if ( hitStep <= 6 )
                heroFrame = 6 *( 4 + facing ) + hitStep%6;
            else
               heroFrame = 36 + facing * 2 + ( tick%2 );
        }
        else
            if ( falling )
                heroFrame = 36 + facing * 2 + ( tick%2);
    }

    /**
     * Moves heroAngle at most 10 degrees toward ang along the shorter way round. For example, from
     * 350 to 5 it goes to 0, then 5; from 5 to 350 it goes to 355 first.
     */
    public final void turnTowards( int ang )
    {
        if ( heroAngle == ang )
            return;

        if ( ang - heroAngle > 0 && ang - heroAngle <= 180 )
        {
            if ( ang - heroAngle >= 10 )
                heroAngle = heroAngle + 10;
            else
                heroAngle = ang;
        }
        else if ( ang - heroAngle > 180 )
        {
           // Target more than 180 ahead: step backwards through 0 by adding 350 modulo 360.
           if ( heroAngle + 350 >= ang )
               heroAngle = ( heroAngle + 350 ) % 360;
           else
               heroAngle = ang;
        }
        else if ( ang - heroAngle >= -180 )
        {
            if ( ang - heroAngle <= -10 )
                heroAngle = heroAngle - 10;
            else
                heroAngle = ang;
        }
        else if ( ang + 350 >= heroAngle )
            heroAngle = ( heroAngle + 10 ) % 360;
        else
            heroAngle = ang;
    }

    /**
     * Each loop handles the current state, counts down the message timer and sleeps 40 ms. Any
     * exception is printed and the loop keeps going.
     */
    public final void run()
    {
        while ( true )
        {
            try
            {
                if ( state == 4 && messageTimer <= 0 )
                    levelCompleted();
                else if ( state == 8 && messageTimer <= 0 )
                {
                    state = 0;
                    GameMidlet.menuScreen.show();
                    player.startTitleMusic();
                }
                else if ( state == 3 && messageTimer <= 0 )
                {
                    GameMidlet.menuScreen.saveHighscore( score, level );
                    state = 0;
                    GameMidlet.menuScreen.show();
                    player.startTitleMusic();
                }
                else if ( state == 7 )
                {
                    // When the intro message ends, the rocket intro starts.
                    if ( messageTimer <= 0 )
                    {
                        state = 9;
                    }
                    else
                    {
                        render();
                        repaint();
                    }
                }
                else  if ( state == 2 && messageTimer <= 0 )
                {
                    // After the fall message ends, a life is taken and play restarts or the game
                    // ends.
                    loseLife();
                    render();
                    repaint();
                }
                else  if ( state == 9 || state == 10 )
                {
                    // rocket flies across the screen before and after the level
                    tick = ( tick + 1 ) % 1000000;
                    updateEnemies();
                    updateLifts();

                    // The rocket moves 5 pixels per loop to the centre, waits 6 loops there, and
                    // then leaves to the right. Once off screen, the intro hands over to play and
                    // the exit shows the level-complete message.
                    if ( rocketX < screenWidth/2 - rocketWidth/2 )
                    {
                        rocketX += 5;
                        rocketPause = 0;
                    }
                    else if ( rocketX >= screenWidth/2 - rocketWidth/2 && rocketX < screenWidth/2 - rocketWidth/2 + 5 && rocketPause <= 5 )
                        rocketPause++;

                    else if ( rocketX < screenWidth )
                    {
                       rocketX += 5;
                    }
                    else if ( state == 9 )
                    {
                        state = 1;
                    }
                    else
                    {
                        state = 4;
                        messageTimer = 1500;
                        messageIndex = 2;
                        player.playSound( 0 );
                    }

                    // Renders only when the last frame has been shown, so slow displays skip
                    // frames rather than queueing them.
                    if ( repainted )
                    {
                        render();
                        repaint();
                    }
                }
                else  if ( state == 1 )
                {
                    tick = ( tick + 1 ) % 1000000;
                    updateEnemies();
                    updateLifts();
                    updateHero();
                    // Each new record adds a third of the gained height: from 8 to 16 it adds
                    // 16/3-8/3 = 3.
                    if ( maxHeight < heroY )
                    {
                        score += ( heroY/3 - maxHeight/3 );
                        maxHeight = heroY;
                    }

                    if ( repainted )
                    {
                        render();
                        repaint();
                    }

                    // Once the hero's sprite has dropped fully below height 0, the life is lost
                    // after message 0 is shown.
                    if ( heroY <= -spriteHeight )
                    {
                        state = 2;
                        messageIndex = 0;
                        messageTimer = 3000;
                    }
                }
                else if ( state == 2 )
                {
                    // Keeps redrawing while message 0 is still counting down.
                    render();
                    repaint();
                }

                // Counts down in every state, including pause and the quit prompt.
                if ( messageTimer > 0 )
                    messageTimer -= 200;

                Thread.sleep( 40 );
            }
            catch (Exception ex)
            {
                System.out.println(ex);
            }
        }
    }

    /**
     * Takes the absolute value of the next random int, reduced modulo max; max must be positive.
     */
    public final int rand( int max )
    {
        return Math.abs( random.nextInt() )%max;
    }

    /**
     * With lives left, the hero returns to the level start and enemies revive, but lifts keep
     * their positions and maxHeight is kept, so regained height scores nothing.
     */
    public final void loseLife()
    {
        lives--;
        if ( lives > 0 )
        {
            heroY = 8;
            heroAngle = 10;
            heroFrame = 0;
            falling = false;
            doorStep = -1;
            hitStep = -1;
            messageTimer = 0;
            shotAngle = 80;
            for ( int i = 0; i < enemies[level].length; i++ )
                enemies[level][i][3] = 0;

            state = 1;
        }
        else
        {
            messageIndex = 1;
            messageTimer = 3000;
            state = 3;
            player.playSound( 1 );
        }
    }

    /**
     * Runs each living enemy's patrol, shot and contact checks; a shot or dying enemy advances
     * through its death frames instead.
     */
    public final void updateEnemies()
    {
        for ( int i = 0; i < enemies[level].length; i++ )
        {
                if ( enemies[level][i][3] == -1 )
                    continue;

                if ( enemies[level][i][3] == 0 )
                {
                    // A triangle wave over a period of twice range/speed. With range 40 and speed
                    // 4, the period is 20: phase 5 gives base+20 and phase 15 gives base+80-60 =
                    // base+20.
                    if ( enemies[level][i][5]/enemies[level][i][6] != 0 )
                    {
                        int phase = ( tick + enemies[level][i][10] )%( enemies[level][i][5]/enemies[level][i][6]*2 );
                        if ( phase <= enemies[level][i][5]/enemies[level][i][6] )
                            enemies[level][i][0] =  enemies[level][i][4] + enemies[level][i][6]*phase;
                        else
                            enemies[level][i][0] =  enemies[level][i][4] + enemies[level][i][5]*2-phase*enemies[level][i][6];
                    }

                    // The same wave applied to the angle, using [8], [9] and the shared phase
                    // offset [10].
                    if ( enemies[level][i][8]/enemies[level][i][9] != 0 )
                    {
                        int phase = ( tick + enemies[level][i][10] )%( enemies[level][i][8]/enemies[level][i][9]*2 );
                        if ( phase <= enemies[level][i][8]/enemies[level][i][9] )
                            enemies[level][i][1] =  enemies[level][i][7] + enemies[level][i][9]*phase;
                        else
                            enemies[level][i][1] =  enemies[level][i][7] + enemies[level][i][8]*2-phase*enemies[level][i][9];
                        enemies[level][i][1] =  enemies[level][i][1]%360;
                    }

                    // Only types 1 and 2 can be shot, and only when the flying shot overlaps them
                    // vertically and is within 10 degrees of them.
                    if ( ( enemies[level][i][2] == 1 || enemies[level][i][2] == 2 )
                            && shotAngle > -40 && shotAngle < 40
                            && shotHeight + fireHeight > enemies[level][i][0]
                            && shotHeight < enemies[level][i][0] + alienHeight )
                    {
                        int diff;
                        int angle = heroAngle + shotAngle;
                        if ( angle < 0 )
                            diff = angle + 360 - enemies[level][i][1];
                        else
                            diff = angle%360 - enemies[level][i][1];

                        if ( diff <= -350 || diff >= -10 && diff <= 10 || diff >= 350)
                        {
                            enemies[level][i][3] = 1;
                            // -80 ends the shot so it cannot hit a second enemy.
                            shotAngle = -80;
                            if ( enemies[level][i][2] == 1 )
                                score += 5;
                            else
                                score += 50;
                            player.playSound( 2 );
                        }
                    }

                    // A touch from any living enemy starts knock-back and costs 10 points, if the
                    // score has them. The hero is immune while being carried between doors.
                    if ( hitStep == -1 && doorStep != 5
                            && heroY + spriteHeight > enemies[level][i][0]
                            && heroY < enemies[level][i][0] + alienHeight )
                    {
                            int diff = heroAngle - enemies[level][i][1];
                            if ( diff <= -350 || diff >= -10 && diff <= 10 || diff >= 350 )
                            {
                                hitStep = 0;
                                if ( score >= 10 )
                                    score -= 10;
                                player.playSound( 4 );
                            }
                    }
                } else {

                    // Type 1 shows dying frames 1 and 2, then disappears.
                    if ( enemies[level][i][2] == 1 )
                    {
                        if ( enemies[level][i][3] < 2 )
                            enemies[level][i][3] += 1;
                        else
                            enemies[level][i][3] = -1;
                    }
                    else if ( enemies[level][i][2] == 2 )
                    {
                        if ( enemies[level][i][3] < 3 )
                            enemies[level][i][3] += 1;
                        else
                        {
                            enemies[level][i][3] = -1;
                            // Destroying a type-2 enemy ends the level: the rocket flies in again
                            // under state 10.
                            state = 10;
                            rocketX = -rocketWidth;
                        }
                    }
                }
        }
    }

    /**
     * Moves active lifts 3 units per tick and carries the hero standing on them.
     */
    public final void updateLifts()
    {
        for ( int i = 0; i < lifts[level].length; i++ )
        {

            // Lifts resting at their bottom are left alone until move() starts them.
            if ( lifts[level][i][3] == lifts[level][i][0] )
                continue;

            boolean onLift = false;
            int oldY = lifts[level][i][3];
            int diff = heroAngle  - lifts[level][i][1];
            // Tested before moving, so the carry below uses the lift's old height.
            if ( lifts[level][i][3] + 8 == heroY && ( diff <= -350 || diff >= -10 && diff <= 10 || diff >= 350 ) )
            {
                onLift = true;
            }

            // At the top the lift waits 10 ticks, then starts down from 3 below the top. With
            // bottom 40 and travel 24, it rises 43, 46 … 64, waits, then goes 61 … 40 and stops.
            if ( lifts[level][i][3] >= lifts[level][i][0] + lifts[level][i][2] )
            {
                if ( lifts[level][i][4] < 10 )
                {
                    lifts[level][i][4]++;
                }
                else
                {
                    lifts[level][i][3] = lifts[level][i][0] + lifts[level][i][2]-3;
                    lifts[level][i][5] = 0;
                    lifts[level][i][4] = 0;
                }
            }
            else
            {
                if ( lifts[level][i][5] == 1 )
                {
                    lifts[level][i][3] += 3;
                    if ( lifts[level][i][3] > lifts[level][i][0] + lifts[level][i][2] )
                        lifts[level][i][3] = lifts[level][i][0] + lifts[level][i][2];
                }
                else
                {
                    lifts[level][i][3] -= 3;
                    if ( lifts[level][i][3] < lifts[level][i][0] )
                        lifts[level][i][3] = lifts[level][i][0];
                }
            }
            // Not during a door sequence, where updateHero moves the hero itself.
            if ( onLift && doorStep == -1 )
            {
                heroY += lifts[level][i][3] - oldY;
            }
        }
    }

    /**
     * Runs the door sequence or the turn-around animation when either is active; otherwise it
     * calls move().
     */
    public final void updateHero()
    {
        if ( doorStep != -1 )
        {
            if ( doorStep < 5 )
            {
                heroFrame = 6 * ( 2 + facing ) + doorStep;
                doorStep++;
            } else if ( doorStep == 5 ) {
                // Door step 5 turns and slides the hero 4 units per tick toward the destination
                // door. The hero is not drawn and cannot be hit meanwhile.
                turnTowards( doors[ level ][ doorIndex ][ 1 ] + 7 );
                if ( heroY < doors[level][doorIndex][0] )
                {
                    if ( doors[level][doorIndex][0] - heroY >= 4 )
                        heroY += 4;
                    else
                        heroY = doors[level][doorIndex][0];
                } else if ( heroY > doors[level][doorIndex][0] ) {
                    if ( heroY - doors[level][doorIndex][0] >= 4 )
                        heroY -= 4;
                    else
                        heroY = doors[level][doorIndex][0];
                }

                // Advances only when both height and angle match exactly.
                if ( heroY == doors[level][doorIndex][0] && heroAngle == doors[level][doorIndex][1] + 7 )
                    doorStep++;
            } else if ( doorStep == 6 ) {
                heroFrame = 7;
                doorStep++;
            } else if ( doorStep == 7) {
                heroFrame = 6 + ( 1 - facing ) * 2;
                doorStep = -1;
                // Falling makes the next move() search for ground at the new spot.
                falling = true;
            }

            // Any up press during the sequence is dropped.
            upPressed = false;
            return;
        }

        // Pressing the opposite direction first plays a three-frame turn, and the hero does not
        // move until it finishes.
        if ( turnStep == -1 )
        {
            if ( facing == 0 && leftPressed && !falling && hitStep == -1 )
            {
                turnStep = 2;
                heroFrame = 6+turnStep;
                return;
            }

            if ( facing == 1 && rightPressed && !falling && hitStep == -1 )
            {
                turnStep = 0;
                heroFrame = 6+turnStep;
                return;
            }

            move();
            return;
        }

        // Facing 0 counts turnStep 2, 1, 0 (frames 8, 7, 6) and then faces left. Facing 1 counts
        // 0, 1, 2 and then faces right.
        if ( facing == 0 )
        {
            if ( turnStep == 0 )
            {
                turnStep = -1;
                heroFrame = 3;
                facing = 1;
            }
            else
            {
                turnStep--;
                heroFrame = 6+turnStep;
            }
        }
        else
        {
            if ( turnStep == 2 )
            {
                turnStep = -1;
                heroFrame = 0;
                facing = 0;
            }
            else
            {
                turnStep++;
                heroFrame = 6+turnStep;
            }
        }
    }

    /**
     * Draws one cell of a sprite sheet by clipping to the cell and shifting the sheet left and up
     * by the cell's column and row.
     */
    public final void drawEnemy( Graphics g, int index, int x, int y )
    {
        if ( enemies[level][index][2] == 0 )
        {
            g.setClip( x, y, alienWidth, alienHeight );
            // Type 0 shows columns 1, 2, 1, 0 of row 0, changing every 2 ticks.
            if ( tick/2%2 == 0 )
                g.drawImage( aliensImage, x - alienWidth, y, 0 );
            else if ( tick/2%4 == 1 )
                g.drawImage( aliensImage, x - 2*alienWidth, y, 0 );
            else
                g.drawImage( aliensImage, x, y, 0 );
        }
        else if ( enemies[level][index][2] == 1 )
        {
            g.setClip( x, y, alienWidth, alienHeight );
            // Type 1 alternates columns 0 and 1 of row 1 while alive, and uses row 2 for its two
            // dying frames.
            switch ( enemies[level][index][3])
            {
                case 0:
                    g.drawImage( aliensImage, x - tick%2*alienWidth, y - alienHeight, 0 );
                    break;
                case 1:
                    g.drawImage( aliensImage, x, y - alienHeight*2, 0 );
                    break;
                case 2:
                    g.drawImage( aliensImage, x - alienWidth, y - alienHeight*2, 0 );
                    break;
            }
        }
        else if ( enemies[level][index][2] == 2 )
        {
            g.setClip( x, y, bossWidth, bossHeight );
            // Type 2 uses the boss sheet: two alive frames in row 0 and three dying frames in row
            // 1.
            switch ( enemies[level][index][3])
            {
                case 0:
                    g.drawImage( bossImage, x - tick%2*bossWidth, y, 0 );
                    break;
                case 1:
                    g.drawImage( bossImage, x, y - bossHeight, 0 );
                    break;
                case 2:
                    g.drawImage( bossImage, x - bossWidth, y - bossHeight, 0 );
                    break;
                case 3:
                    g.drawImage( bossImage, x - bossWidth*2, y - bossHeight, 0 );
                    break;
            }
        }
    }

    /**
     * When the ground is on screen, fills from the ground line down with water tiles. They shift
     * sideways by 4 tile widths per full turn of the hero.
     */
    public final void drawWater( Graphics g )
    {
        if ( screenHeight/2 > heroY )
        {
            int y = screenHeight/2 + heroY;
            // For example, with a 64-pixel tile and angle 100, 100*4*64/360 = 71, and 71%64 gives
            // x = -7.
            int x = -( heroAngle*4*waterWidth/360 %waterWidth );
            while( y < screenHeight )
            {
                for ( int i = 0; i < 3; i++ )
                {
                    g.drawImage( waterImage, x + waterWidth*i, y, 0 );
                }
                y += waterImage.getHeight();
            }
        }
    }

    /**
     * Stars within 80 degrees of the hero are spread over the half-width and drawn only outside
     * the tower silhouette. They scroll vertically at a third of the hero's height change.
     */
    public final void drawStars( Graphics g )
    {
            for ( int i = 0; i < 20; i++ )
            {
                int rel;
                // Brings the star's relative angle into -180..180.
                if ( stars[i][1] - heroAngle > 180 )
                    rel = stars[i][1] - heroAngle - 360;
                else
                    if ( stars[i][1] - heroAngle < -180 )
                        rel = stars[i][1] - heroAngle + 360;
                    else
                        rel = stars[i][1] - heroAngle;

                if ( -80 <= rel && rel <= 80 )
                {
                    // sineTable[90+rel] over sineTable[170] puts a star 80 degrees away at the
                    // screen edge.
                    int x = screenWidth/2*sineTable[ 90+rel ]/sineTable[ 170 ];
                    int y = ( stars[i][0] + heroY/3 )%screenHeight;
                    if ( x < -towerRadius || x > towerRadius )
                        g.drawImage( starImage, screenWidth/2+x-1, y - 1, 0 );
                }
            }
    }

    /**
     * Draws back to front: objects behind the tower, the tower face and seams, doors, then objects
     * in front and the shot.
     */
    public final void drawTower( Graphics g )
    {
        int angle = heroAngle - 80;
        // Near the bottom of the level, the tower ends at the ground line instead of the bottom
        // bar.
        if ( screenHeight/2 > heroY )
            towerBottom = screenHeight/2 + heroY;
        else
            towerBottom = screenHeight - 1 - bottomImage.getHeight();

        int column = ( heroAngle - 80 < 0 ) ? ( heroAngle + 360 - 80 )/15*15 : ( heroAngle - 80 )/15*15;
        // Screen row of height h is towerBottom-h+base. This puts the hero's own height at
        // screenHeight/2, where drawHero places his feet.
        int base = heroY - towerBottom + screenHeight/2;

        // stairs on the far side of the tower
        for ( int i = 0; i < stairs[level].length && base + towerBottom - towerTop > stairs[level][i][0]; i++ )
        {
            // The loop stops at the first stair above the view, so stairs must be stored in rising
            // height order; stairs below the view are skipped.
            if ( base > stairs[level][i][0] )
                continue;

            int rel;
            if ( stairs[level][i][1] - heroAngle > 180 )
                rel = stairs[level][i][1] - heroAngle - 360;
            else if ( stairs[level][i][1] - heroAngle < -180 )
                rel = stairs[level][i][1] - heroAngle + 360;
            else
                rel = stairs[level][i][1] - heroAngle;

            rightStairCount = 0;
            leftStairCount = 0;
            // A stair is split into 15-degree segments centred at +7. For example, arc 45 gives
            // segments at rel+7, rel+22 and rel+37.
            for ( int segment = 0; segment < stairs[level][i][2]/15; segment++ )
            {
                int z = rel + segment*15 + 7;
                if ( z > 180 )
                    z -= 360;

                if ( z < -90 || z > 90 )
                {
                    // A segment behind the tower uses the mirrored front angle, and is kept only
                    // if the stair tile reaches past the silhouette.
                    if ( z < -90 && projection[ -90-z ] - stairWidth/2 <= -towerRadius )
                        leftStairs[ leftStairCount++ ] = projection[ -90-z ];

                    if ( z > 90 && projection[ 270-z ] + stairWidth/2 >= towerRadius )
                        rightStairs[ rightStairCount++ ] = projection[ 270-z ];
                }
            }
            // Only the outermost protruding segment on each side is drawn; the tower covers the
            // others.
            if ( leftStairCount > 0 )
                g.drawImage( stairImage, centerX+leftStairs[leftStairCount-1]-stairWidth/2, towerBottom-stairs[level][i][0]+base+1-8, 0 );

            if ( rightStairCount > 0 )
                g.drawImage( stairImage, centerX+rightStairs[0]-stairWidth/2, towerBottom-stairs[level][i][0]+base+1-8, 0 );
        }

        // lifts on the far side
        for ( int i = 0; i < lifts[level].length; i++ )
        {
            int y = towerBottom-lifts[level][i][0]+base+1-8;
            int y1 = towerBottom-lifts[level][i][3]+base+1-8;
            int rel;
            if ( lifts[level][i][1] - heroAngle > 180 )
                rel = lifts[level][i][1] - heroAngle - 360;
            else
                if ( lifts[level][i][1] - heroAngle < -180 )
                    rel = lifts[level][i][1] - heroAngle + 360;
                else
                    rel = lifts[level][i][1] - heroAngle;
            if ( rel > 180 )
                rel -= 360;

            // Behind the tower; the angle is mirrored to the front so projection gives the
            // matching x.
            if ( rel < -90 || rel > 90 )
            {
                if ( rel < -90 )
                    rel = -180-rel;
                if ( rel > 90 )
                    rel = 180-rel;
                short x = projection[90+rel];
                if ( y - y1 > 0 && y >= towerTop && y1 <= towerBottom )
                {
                    // Clips the tall shaft image to the span from the platform down to the lift
                    // bottom.
                    g.setClip( centerX+x-shaftWidth/2, y1, shaftWidth, y - y1 + 8 );
                    g.drawImage( liftShaftImage, centerX+x-shaftWidth/2, y - shaftHeight + 8, 0 );
                }

                if ( y1 + 8 >= towerTop && y1 - platformHeight + 8 <= towerBottom )
                {
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.drawImage( liftPlatformImage, centerX+x-platformWidth/2, y1 - platformHeight + 8, 0 );
                }
            }
        }

        // enemies on the far side
        for ( int i = 0; i < enemies[level].length; i++ )
        {
            // Enemies within view vertically, allowing one sprite height below the bottom edge.
            if ( enemies[level][i][0] - base >= -alienHeight
                    && enemies[level][i][0] - base <= towerBottom - towerTop )
            {
                int rel;
                if ( enemies[level][i][1] - heroAngle > 180 )
                    rel = enemies[level][i][1] - heroAngle - 360;
                else if ( enemies[level][i][1] - heroAngle < -180 )
                    rel = enemies[level][i][1] - heroAngle + 360;
                else
                    rel = enemies[level][i][1] - heroAngle;

                if ( rel > 180 )
                    rel -= 360;

                if ( rel < -90 || rel > 90 )
                {
                    if ( rel < -90 )
                        rel = -180-rel;
                    if ( rel > 90 )
                        rel = 180-rel;
                    short x = projection[ 90+rel ];
                    drawEnemy( g, i, centerX + x - alienWidth/2, towerBottom - enemies[level][i][0] + base - alienHeight );
                }
            }
        }

        g.setClip( 0, 0, screenWidth, screenHeight );
        // The face image is drawn 8 rows high and shifted by heroY%8, so its lines scroll
        // smoothly.
        g.drawImage( towerImage, centerX - towerRadius, towerTop-8+heroY%8, 0 );

        // Seams are clipped to the tower face so they do not run above or below it.
        g.setClip( centerX - towerRadius, towerTop, towerRadius*2, towerBottom-towerTop );
        // Draws one seam every 15 degrees from the hero's -80 to about +110, using columns aligned
        // to multiples of 15.
        for ( ; angle <= heroAngle + 80 + 30; angle += 15 )
        {
            // Odd columns shift the dash pattern by 8, giving a staggered brick look.
            int offset = column/15%2*8;
            int rel = column - heroAngle;
            if ( rel > 160 )
                rel = -360 + rel;
            if ( 90 + rel >= 0 && 90 + rel < sineTable.length )
            {
                short x = projection[ 90+rel ];
                int y = -offset + heroY%16 + towerTop;
                g.drawImage( stripeImage, centerX+x, y, 0 );
            }
            column += 15;
        }

        // doors
        g.setColor( 0 );
        // Like stairs, doors must be in rising height order for this stopping test.
        for ( int i = 0; i < doors[level].length && doors[ level ][ i ][ 0 ] <= base + towerBottom - towerTop; i++ )
        {
            if ( doors[level][i][0] + doors[level][i][2] < base )
                continue;

            int rel;
            if ( doors[ level ][ i ][1] - heroAngle > 180 )
                rel = doors[ level ][ i ][1] - heroAngle - 360;
            else
                if ( doors[ level ][ i ][1] - heroAngle < -180 )
                    rel = doors[ level ][ i ][1] - heroAngle + 360;
                else
                    rel = doors[ level ][ i ][1] - heroAngle;

            int relEnd = rel + 15;
            // A door covers 15 degrees; its edges are clamped to ±80 so the projected rectangle
            // stays on the visible face.
            if ( rel <= 80 & relEnd >= -80 )
            {
                if ( rel < -80 )
                    rel = -80;
                if ( relEnd > 80 )
                    relEnd = 80;
                short x = projection[ 90+rel ], xEnd = projection[ 90+relEnd ];
                g.fillRect( centerX+x, towerBottom-doors[level][i][0]-doors[level][i][2]+base, xEnd-x, doors[level][i][2] );
            }
        }

        // stairs on the near side
        g.setClip( 0, 0, screenWidth, screenHeight );
        for ( int i = 0; i < stairs[level].length && base + towerBottom - towerTop > stairs[level][i][0]; i++ )
        {
            if ( base > stairs[level][i][0] )
                continue;

            int rel;
            if ( stairs[level][i][1] - heroAngle > 180 )
                rel = stairs[level][i][1] - heroAngle - 360;
            else if ( stairs[level][i][1] - heroAngle < -180 )
                rel = stairs[level][i][1] - heroAngle + 360;
            else
                rel = stairs[level][i][1] - heroAngle;

            rightStairCount = 0;
            leftStairCount = 0;
            for ( int segment = 0; segment < stairs[level][i][2]/15; segment++ )
            {
                int z = rel + segment*15 + 7;

                if ( z > 180 )
                    z -= 360;

                // Segments facing the viewer are split at the centre line into a left run and a
                // right run.
                if ( -90 <= z && z <= 0 )
                    leftStairs[ leftStairCount++ ] = projection[90+z];
                else if ( 0 <= z && z <= 90 )
                    rightStairs[ rightStairCount++ ] = projection[90+z];
            }

            // Left segments are drawn in stored order and right ones in reverse, so the segments
            // nearer the centre are drawn over those toward the edges.
            for ( int j = 0; j < leftStairCount; j++ )
                g.drawImage( stairImage, centerX+leftStairs[j]-stairWidth/2, towerBottom-stairs[level][i][0]+base+1-8, 0 );

            for ( int j = rightStairCount - 1; j >= 0; j-- )
                g.drawImage( stairImage, centerX+rightStairs[j]-stairWidth/2, towerBottom-stairs[level][i][0]+base+1-8, 0 );
        }

        // lifts on the near side
        for ( int i = 0; i < lifts[level].length; i++ )
        {
            int y = towerBottom - lifts[level][i][0] + base + 1 - 8;
            int y1 = towerBottom - lifts[level][i][3] + base + 1 - 8;

            int rel;
            if ( lifts[level][i][1] - heroAngle > 180 )
                rel = lifts[level][i][1] - heroAngle - 360;
            else
                if ( lifts[level][i][1] - heroAngle < -180 )
                    rel = lifts[level][i][1] - heroAngle + 360;
            else
                rel = lifts[level][i][1] - heroAngle;

            if ( rel > 180 )
                rel -= 360;

            if ( -90 <= rel && rel <= 90 )
            {
                short x = projection[90+rel];
                if ( y - y1 > 0 && y >= towerTop && y1 <= towerBottom )
                {
                    // Unlike the far side, the clip starts 8 rows lower, keeping the shaft from
                    // covering the platform.
                    g.setClip( centerX+x-shaftWidth/2, y1+8, shaftWidth, y - y1 );
                    g.drawImage( liftShaftImage, centerX+x-shaftWidth/2, y - shaftHeight + 8, 0 );
                }

                if ( y1 + 8 >= towerTop && y1 - platformHeight + 8 <= towerBottom )
                {
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.drawImage( liftPlatformImage, centerX+x-platformWidth/2, y1 - platformHeight + 8, 0 );
                }
            }
        }

        // enemies on the near side
        for ( int i = 0; i < enemies[level].length; i++ )
        {
            if ( enemies[level][i][0] - base >= -alienHeight && enemies[level][i][0] - base <= towerBottom - towerTop )
            {
                int rel;
                if ( enemies[level][i][1] - heroAngle > 180 )
                    rel = enemies[level][i][1] - heroAngle - 360;
                else if ( enemies[level][i][1] - heroAngle < -180 )
                    rel = enemies[level][i][1] - heroAngle + 360;
                else
                    rel = enemies[level][i][1] - heroAngle;

                if ( rel > 180 )
                    rel -= 360;

                if ( -90 <= rel && rel <= 90 )
                {
                    short x = projection[90+rel];
                    drawEnemy( g, i, centerX + x - alienWidth/2, towerBottom - enemies[level][i][0] + base - alienHeight );
                }
            }
        }
        // Moves the shot 5 degrees per drawn frame away from the hero, so its speed follows the
        // render rate.
        if ( shotAngle > -40 && shotAngle < 40 )
        {
            short x = projection[90+shotAngle];
            g.setClip( centerX+x-fireWidth/2, towerBottom-shotHeight+base-fireHeight, fireWidth, fireHeight );
            g.drawImage( fireImage, centerX + x - fireWidth/2 - fireWidth*(tick%2), towerBottom-shotHeight+base-fireHeight, 0 );
            if ( shotAngle < 0 )
                shotAngle -= 5;
            else
                shotAngle += 5;
        }
        g.setClip( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Draws the message panel centred, with the text for the given index, or the level number when
     * type equals messages.length.
     */
    public final void drawMessage( Graphics g, int type )
    {
        g.drawImage( messageImage, (screenWidth-messageImage.getWidth())/2, (screenHeight-messageImage.getHeight())/2, 0 );
        g.setFont( font );
        g.setColor( 0x80FF80 );
        // the index past the last message shows the level number
        if ( type == messages.length )
        {
            String s = "\u0423\u0440\u043e\u0432\u0435\u043d\u044c " + Integer.toString(level+1);
            g.drawString( s, (screenWidth - font.stringWidth( s ))/2, (screenHeight - font.getHeight())/2, 0 );
            return;
        }

        g.drawString( messages[type], (screenWidth-font.stringWidth( messages[type] ))/2, (screenHeight-font.getHeight())/2, 0 );
    }

    public final void drawHero( Graphics g )
    {
        // Hidden while being carried between doors.
        if ( doorStep != 5 )
        {
            g.setClip( (screenWidth-spriteWidth)/2, screenHeight/2-spriteHeight+1, spriteWidth, spriteHeight );
            // The sheet is shifted so the cell for heroFrame sits in the clip, with the feet on
            // screen row screenHeight/2.
            g.drawImage( spritesImage, (screenWidth-spriteWidth)/2-spriteWidth*(heroFrame%6), screenHeight/2 - spriteHeight-spriteHeight*(heroFrame/6) + 1, 0 );
            g.setClip( 0, 0, screenWidth, screenHeight );
        }
    }

    /**
     * Clears repainted while copying and sets it afterwards, letting run() know the buffer may be
     * redrawn.
     */
    public final void paint(Graphics g)
    {
        repainted = false;
        g.drawImage( buffer, 0, 0, 0 );
        repainted = true;
    }

    /**
     * Shows lives at x 13 and the score right-aligned, one clipped digit glyph at a time.
     */
    public final void drawScore( Graphics g )
    {
        g.drawImage( topImage, 0, 0, 0 );
        g.setClip( 13, 0, digitWidth, digitHeight );
        // Only the last digit of lives is shown.
        g.drawImage( digitsImage, 13 - lives%10*digitWidth, 0, 0 );
        int position = 0;
        // Walks powers of ten from the right. For 305 it draws 5, 0, then 3, and stops at 1000.
        // Forcing power 1 makes a zero score show one 0.
        for ( int power = 1; ( ( power <= score ) || power==1 ); power*=10 )
        {
            if ( score >= power || power == 1 )
            {
                g.setClip( screenWidth-digitWidth*(position+1), 0, digitWidth, digitHeight );
                // Shifting by glyph value plus position puts glyph score/power%10 into the clip at
                // that position.
                g.drawImage( digitsImage, screenWidth-(score/power%10+position+1)*digitWidth, 0, 0 );
            }
            position++;
        }

        g.setClip( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Composes the full frame into the buffer; synchronized because both the game thread and the
     * soft-key handlers call it.
     */
    public final synchronized void render()
    {
        bufferGraphics.setColor( 0 );
        bufferGraphics.fillRect( 0, 0, screenWidth, screenHeight );

        drawStars( bufferGraphics );
        drawTower( bufferGraphics );

        drawScore( bufferGraphics );

        // During the intro the hero appears once the rocket has paused 2 loops. During the exit he
        // vanishes after it has paused 2 loops. He is hidden on the level-complete, final and
        // intro screens.
        if ( ( rocketPause >= 2 && state != 10 || rocketPause <= 2 && state == 10 )
                && state != 4
                && state != 8
                && state != 7 )
        {
            drawHero( bufferGraphics );
        }
        // Drawn after the hero so water covers him as he sinks below the ground line.
        drawWater( bufferGraphics );

        bufferGraphics.setClip( 0, 0, screenWidth, screenHeight );
        if ( rocketX < screenWidth )
        {
            bufferGraphics.setClip( rocketX, ( screenHeight - rocketHeight )/2, rocketWidth, rocketHeight );
            bufferGraphics.drawImage( rocketImage, rocketX - rocketWidth*( tick%2 ), ( screenHeight - rocketHeight )/2, 0 );
            bufferGraphics.setClip( 0, 0, screenWidth, screenHeight );
        }
        if ( messageTimer > 0 )
            drawMessage( bufferGraphics, messageIndex );

        // The quit prompt returns early, drawing its yes/no bar in place of the bottom bar.
        if ( state == 5 )
        {
            drawMessage( bufferGraphics, 4 );
            bufferGraphics.drawImage( yesNoImage, 0, screenHeight - yesNoImage.getHeight(), 0 );
            return;
        }

        if ( state == 7 )
            drawMessage( bufferGraphics, messages.length );
        else if ( state == 6 )
            drawMessage( bufferGraphics, 3 );

        bufferGraphics.drawImage( bottomImage, 0, screenHeight - bottomImage.getHeight(), 0 );
    }

    /**
     * Toggles the quit prompt. Opening it from pause keeps the saved play state, so cancelling
     * returns straight to play.
     */
    public final void rightSoftKey()
    {
        if ( state == 5 )
            state = savedState;
        else if ( state != 0 )
        {
            if ( state != 6 )
                savedState = state;
            state = 5;
        }

        render();
        repaint();
    }

    /**
     * In the quit prompt it confirms: saves the score and returns to the menu. Otherwise it
     * toggles pause; state 0 is ignored.
     */
    public final void leftSoftKey()
    {
        if ( state == 5 )
        {
            state = 0;
            GameMidlet.menuScreen.saveHighscore( score, level );
            player.startTitleMusic();
            GameMidlet.menuScreen.show();
        }
        else if ( state == 6 )
            state = savedState;
        else if ( state != 0 )
        {
            savedState = state;
            state = 6;
        }
        render();
        repaint();
    }

    /**
     * Soft keys are caught by raw codes -6 and -7 before any game-action mapping.
     */
    protected final void keyPressed(int keyCode)
    {
        // left soft key
        if ( keyCode == -6 )
        {
            leftSoftKey();
            return;
        }

        // right soft key
        if ( keyCode == -7 )
        {
            rightSoftKey();
            return;
        }

        int action = -1;
        try
        {
            // getGameAction can throw for codes it does not recognise; the action then stays -1.
            action = getGameAction(keyCode);
        }
        catch (Exception ignored) {}
        // Number keys 2, 4, 6, 8 and 5 are mapped explicitly, overriding the device mapping.
        if ( keyCode == Canvas.KEY_NUM2 )
            action = Canvas.UP;

        if ( keyCode == Canvas.KEY_NUM4 )
            action = Canvas.LEFT;

        if ( keyCode == Canvas.KEY_NUM6 )
            action = Canvas.RIGHT;

        if ( keyCode == Canvas.KEY_NUM8 )
            action = Canvas.DOWN;

        if ( keyCode == Canvas.KEY_NUM5 )
            action = Canvas.FIRE;

        switch (action)
        {
           case Canvas.UP:
               upPressed = true;
               break;
           case Canvas.LEFT:
               leftPressed = true;
               break;
           case Canvas.RIGHT:
               rightPressed = true;
               break;
           case Canvas.DOWN:
               break;
           case Canvas.FIRE:
               // Only in play, with no shot already flying, and while not hit or falling.
               if ( state == 1 && ( shotAngle <= -40 || shotAngle >= 40 ) && hitStep == -1 && !falling )
               {
                    // Starts the shot 5 degrees ahead on the facing side: +5 facing right, -5
                    // facing left.
                    shotAngle = 5-10*facing;
                    shotHeight = heroY;
                    player.playSound( 3 );
               }
               break;
        }
    }

    /**
     * Only left and right are held states; up and fire act on press alone.
     */
    protected final void keyReleased(int keyCode)
    {
        int action = -1;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception ignored) {}
        if ( keyCode == Canvas.KEY_NUM2 )
            action = Canvas.UP;

        if ( keyCode == Canvas.KEY_NUM4 )
            action = Canvas.LEFT;

        if ( keyCode == Canvas.KEY_NUM6 )
            action = Canvas.RIGHT;

        if ( keyCode == Canvas.KEY_NUM8 )
            action = Canvas.DOWN;

        if ( keyCode == Canvas.KEY_NUM5 )
            action = Canvas.FIRE;

        switch (action)
        {
           case Canvas.LEFT:
               leftPressed = false;
               break;
           case Canvas.RIGHT:
               rightPressed = false;
               break;
        }
    }
}
