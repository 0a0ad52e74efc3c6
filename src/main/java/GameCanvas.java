/*
 * Runs a full-screen game loop on its own thread that drives the current scene, paints it, and
 * stores options and saves in record stores. The constructor loads options and sprites and shows
 * the splash scene before it starts run(). Each cycle of run() routes queued input to the scene,
 * updates it, requests a repaint and waits until paint() sets frameDone, then pads the cycle to
 * 125 ms. Scene state lives in static fields shared by the loop, paint and the key callbacks, and
 * queueScene keeps a previous scene that restoreScene returns to. Records are 120-byte arrays of
 * 4-byte big-endian slots, and slot 0 holds the record kind: 12 for options, 16 for a game save.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas 
    implements Runnable
{

  private GameCanvas() { }

  /**
   * Creates the single instance lazily; later calls ignore midlet and return the first instance.
   */
  public static GameCanvas getInstance(MM midlet)
  {
    if(instance == null)
      instance = new GameCanvas(midlet);
    return instance;
  }

  /**
   * The splash scene is set before the thread starts, so run() begins with a scene in place.
   */
  private GameCanvas(MM midlet)
  {
    super.setFullScreenMode(true);
    GameCanvas.midlet = midlet;
    // Reads the option record; if the store cannot be opened, loadRecords writes default options.
    loadRecords(0);
    setInputMode(0);
    sprites = SpriteLoader.loadSprites(0);
    inputHandler = new KeySequenceDecoder();
    MM.splash.setEngine(this);
    GameCanvas.setScene(MM.splash);
    Thread thread = new Thread(this);
    sound = MusicPlayer.getInstance();
    running = true;
    thread.start();
  }

  /**
   * Blocks the caller until paint has drawn the loading panel, polling frameDone every 10 ms.
   */
  public void showLoadingStep(int step)
  {
    loading = true;
    frameDone = false;
    try
    {
    	repaint();
    } catch(Exception e2)
    {
      System.out.println("repaint exception.......");
    }
    loadingStep = step;
    try
    { while(!frameDone) 
      	Thread.sleep(10L);
    } catch(Exception e) { }
  }

  /**
   * The progress bar is (loadingStep + 1) * 10 pixels long, so step 3 gives 40 pixels. Step 7 (80
   * pixels) ends loading mode, and smaller steps advance by one on each paint.
   */
  private void drawLoading(Graphics g)
  {
    try
    { g.setClip(38, 84, 100, 40);
      drawFrame(g,38, 84, 100, 40, 1);
      g.setColor(213, 69, 0);
      g.drawString("\u52a0\u8f7d...", 54, 92, 0);
      g.setColor(255, 61, 2);
      g.fillRect(48, 112, (loadingStep + 1) * 10, 3);
      g.setColor(254, 174, 2);
      g.drawLine(48, 111, 47 + (loadingStep + 1) * 10, 111);
      g.setColor(242, 227, 175);
      g.drawLine(48, 110, 47 + (loadingStep + 1) * 10, 110);
      if(loadingStep == 7)
      { GameCanvas.loading = false;
      } else if(loadingStep < 7)
      { 
    	loadingStep++;
      }
    }
    catch(Exception exception) { }
  }

  /**
   * Calls onExit and sets changed so the next paint skips the overlay, but currentScene stays set.
   */
  public static void releaseScene()
  {
    if (currentScene != null)
    {
      currentScene.onExit();
      System.gc();
      changed = true;
    }
  }

  /**
   * Switches at once and calls onEnter on the new scene; the old scene gets no onExit.
   */
  public static void setScene(BaseScreen scene)
  {
      currentScene = null;
      System.gc();
      currentScene = scene;
      currentScene.onEnter();
  }

  /**
   * Swaps scenes without onEnter or onExit and remembers the old scene for restoreScene.
   */
  public static void queueScene(BaseScreen scene)
  { previous = currentScene;
    changed = true;
    currentScene = scene;
  }

  /**
   * With flag true, run() skips update() and the next paint switches to MM.battle.
   */
  public static void setSceneWithFlag(BaseScreen scene, boolean flag)
  { currentScene = scene;
    skipUpdate = flag;
  }

  /**
   * The scene saved by queueScene must be a LevelScene, because its timer is restarted here.
   */
  public static void restoreScene()
  {
    if (currentScene != null)
    {
      currentScene.onExit();
      currentScene = null;
      System.gc();
      changed = true;
    }
    currentScene = previous;
    ((LevelScene)currentScene).startTimer();
  }

  public void destroyMidlet()
  {
    midlet.notifyDestroyed();
  }

  public static void setSoundPlaying(boolean flag)
  {
    if(flag) 
    	sound.play();
    else 
    	sound.stop();
  }

  public void run()
  {
    currentTime = System.currentTimeMillis();
    frameTime = currentTime;
    
    while (running){
      // A pending reload exits and resets the scene before any input for this cycle is handled.
      if (reloadScene)
      {
        releaseScene();
        currentScene.reset();
        reloadScene = false;
      }
      // Mode 1 feeds decoded key sequences through onCommand; mode 0 passes a single key to onKey.
      if (inputMode == 1 && currentScene.canClose())
      {
        // The value -1 means no decoded command is waiting.
        byte input = inputHandler.takePending();
        if(input != -1)
        	currentScene.onCommand(input);
      }
      if (inputMode == 0 && keyPending)
      {
        currentScene.onKey(pendingKey);
        keyPending = false;
      }
      if (!skipUpdate)
      { currentScene.update();
      }
      // Clearing frameDone before repaint makes the wait below end only after this frame's paint.
      frameDone = false;
      System.gc();
      repaint();
      try
      {
        while(!frameDone) 
        	Thread.sleep(50L);
        currentTime = System.currentTimeMillis();
        // frameTime covers the whole cycle; for example, 80 ms elapsed sleeps 45 ms more, so
        // cycles take about 125 ms. lastTime starts at 0, so the first cycle has a huge frameTime
        // and no pause.
        frameTime = currentTime - lastTime;
        lastTime = currentTime;
        if(frameTime < 125L) 
        	Thread.sleep(125L - frameTime);
      }
      catch(Exception exception1) 
      {
        System.out.println("run()..exception" + exception1);
      }
      Thread.yield();
    }
  }

  /**
   * The full screen is drawn only while the scene is marked invisible, then once more after
   * showNotify. The overlay is drawn every frame unless a scene change set changed.
   */
  protected synchronized void paint(Graphics g)
  {
    GuiUtil.graphics = g;
    g.setFont(GuiUtil.font);
    if(loading)
      drawLoading(g);
    else
    {
      if(!currentScene.getVisible())
      {
    	currentScene.drawScreen(g);
        currentScene.setVisible(true);
        // If a reload is pending after a full draw, loading mode is switched on.
        if(reloadScene)
        	loading = true;
      }
      if(!changed)
    	currentScene.drawOverlay(g);
      // A set skipUpdate switches to MM.battle once and clears itself.
      if(skipUpdate)
    	setSceneWithFlag(MM.battle, false);
      changed = false;
    }
    // run() and showLoadingStep both poll frameDone, so it must be set on every paint.
    frameDone = true;
    notify();
    g.setColor(0);
  }
  public static void drawBlank(Graphics graphics,int x,int y){
  }
  /**
   * Changing mode drops any key still held for mode 0.
   */
  public static void setInputMode(int mode)
  { inputMode = mode;
    keyPending = false;
  }
  /**
   * The key code is taken as its absolute value cast to a byte, and keys are ignored during a
   * reload. Mode 0 holds one key until run() consumes it and drops further presses; mode 1 passes
   * keys to the decoder unless the scene is finished.
   */
  protected void keyPressed(int key){
    byte keyCode = (byte)Math.abs(key);
    if(reloadScene) return;
    if (inputMode == 0){
      if(keyPending) 
    	return;
      pendingKey = keyCode;
      keyPending = true;
    } else{
      if (!currentScene.isFinished())
    	 inputHandler.addKey(keyCode);
    }
  }
  
  protected void keyReleased(int key){
	  
  }

  /**
   * The first show is only counted. Each later show forces a full redraw and leaves loading mode,
   * and sound resumes on any scene but the splash.
   */
  protected void showNotify()
  {
    if(showCount > 0)
    { currentScene.setVisible(false);
      if(loading)
    	  loading = false;
    }
    showCount++;
    if (currentScene != MM.splash){
      BaseScreen.shown = true;
      setSoundPlaying(BaseScreen.soundOn && BaseScreen.shown);
    }
  }

  protected void hideNotify()
  {
    // A hidden canvas sends command 20 to an unpaused game and silences sound.
    if((currentScene).equals(MM.game) && !MM.game.paused)
      MM.game.onCommand(20);
    // Sound plays only while soundOn and shown are both true, so clearing shown stops it.
    BaseScreen.shown = false;
    setSoundPlaying(BaseScreen.soundOn && BaseScreen.shown);
  }

  public static void setSaveSlot(String slot)
  { saveSlot = slot;
  }

  /**
   * Type 0 writes an option record to the "option" store; any other type writes a save to the
   * store named by saveSlot, "story" or "survival". The first record with the same tag is deleted
   * before the new one is added, so each store keeps one record per tag.
   */
  public static void saveRecords(int type, GameSave save) {
	  
    byte[] record = new byte[120];
    try
    { int index = 0;
      if(type == 0)
        currentStore = optionStore = RecordStore.openRecordStore("option", true);
      else if(saveSlot.equals("story"))
      {  currentStore = storyStore = RecordStore.openRecordStore(saveSlot, true);
      } else if(saveSlot.equals("survival"))
       { currentStore = survivalStore = RecordStore.openRecordStore(saveSlot, true);
      }
      recordEnum = currentStore.enumerateRecords(null, null, false);
      while(recordEnum.hasNextElement()) 
      {
    	index = recordEnum.nextRecordId();
        record = currentStore.getRecord(index);
        int recordType = readInt(0, record);
        if((type == 0 && recordType == 12) || (type == 1 && recordType == 16))
        { currentStore.deleteRecord(index);
          break;
        }
      }
      // Slot 7 is not written. Slots 10 to 19 hold a level and an unlocked flag for each of five
      // skills, slots 20 and 21 hold stats, and slots 22 to 25 hold hpState.
      if(type != 0)
      { writeInt(0, record, 16);
        writeInt(1, record, save.chapter);
        writeInt(2, record, save.lastTurn);
        writeInt(3, record, save.level);
        writeInt(4, record, save.exp);
        writeInt(5, record, save.expToNext);
        writeInt(6, record, save.points);
        writeInt(8, record, save.skillPoints);
        writeInt(9, record, save.gold);
        for(int i = 0; i < 5; i++)
        { writeInt(10 + i*2, record, save.skillLevels[i]);
          if(save.unlocked[i])
        	  writeInt(11 + i*2, record, 1);
          else
        	  writeInt(11 + i*2, record, 0);
        }
        for(int i = 0; i < 2; i++)
          writeInt(20 + i, record, save.stats[i]);
        for(int i = 0; i < 4; i++)
          writeInt(22 + i, record, save.hpState[i]);
      } else
      { writeInt(0, record, 12);
        writeInt(1, record, BaseScreen.soundOn ? 1 : 0);
        if(optionFlag)
          writeInt(2, record, 1);
        else
          writeInt(2, record, 0);
      }
      currentStore.addRecord(record, 0, record.length);
      recordEnum.destroy();
      currentStore.closeRecordStore();
    }
    catch (Exception e)
    { // A failed write still closes the store.
      try
      { currentStore.closeRecordStore();
      }
      catch (Exception ex) { }
    }
    currentStore = null;
    recordEnum = null;
  }

  /**
   * Opens the store without creating it and stops at the first record whose tag fits type: 12 for
   * type 0, 16 for types 1 to 3. Type 0 fills the option fields and type 1 fills MM.save; types 2
   * and 3 copy nothing. Returns MM.save on a match and null otherwise.
   */
  public static GameSave loadRecords(int type) {
	  
    try {
    	int index = 0;
      
    if(type == 0)
        currentStore = optionStore = RecordStore.openRecordStore("option", false);
    else if(saveSlot.equals("story"))
        currentStore = storyStore = RecordStore.openRecordStore(saveSlot, false);
    else if(saveSlot.equals("survival"))
        currentStore = survivalStore = RecordStore.openRecordStore(saveSlot, false);
      recordEnum = currentStore.enumerateRecords(null, null, false);
      byte[] record = new byte[120];
      
      int recordType;
      while(true) 
      { 
        // no matching record: nothing is loaded
        if(!recordEnum.hasNextElement())
        { recordEnum.destroy();
          currentStore.closeRecordStore();
          return null;
        }
    	index = recordEnum.nextRecordId();
        record = currentStore.getRecord(index);
        recordType = readInt(0, record);
        if((type == 0 && recordType == 12) || (type == 1 && recordType == 16) || (type == 2 && recordType == 16) || (type == 3 && recordType == 16))
        {
          if(type == 0)
          {
        	option = (byte)readInt(1, record);
            if(option == 1)
              BaseScreen.soundOn = true;
            else
              BaseScreen.soundOn = false;
            if(readInt(2, record) == 1)
              optionFlag = true;
            else
              optionFlag = false;
          } else if(type == 1)
          {
            MM.save.chapter = readInt(1, record);
            MM.save.lastTurn = readInt(2, record);
            MM.save.level = readInt(3, record);
            MM.save.exp = readInt(4, record);
            MM.save.expToNext = readInt(5, record);
            MM.save.points = readInt(6, record);
            MM.save.skillPoints = readInt(8, record);
            MM.save.gold = readInt(9, record);
            for(int i = 0; i < 5; i++)
            { MM.save.skillLevels[i] = readInt(10 + 2*i, record);
              if(readInt(11 + 2*i, record) == 1)
            	  MM.save.unlocked[i] = true;
              else
            	  MM.save.unlocked[i] = false;
            }
            for(int i = 0; i < 2; i++)
            	MM.save.stats[i] = readInt(20 + i, record);
            for(int i = 0; i < 4; i++)
            	MM.save.hpState[i] = readInt(22 + i, record);
          }
          break;
        }
      }
      recordEnum.destroy();
      currentStore.closeRecordStore();
      currentStore = null;
      recordEnum = null;
      return MM.save;
    }
    catch(Exception e)
    {
      // Any failure, such as a missing option store, resets type 0 options to defaults and writes
      // them, which creates the store.
      if(type == 0)
      { option = 1;
        GameCanvas.soundEnabled = true;
        optionFlag = true;
        saveRecords(0, null);
      }
    }
    return null;
  }

  // Reads the big-endian int stored in 4-byte slot i
  public static int readInt(int i, byte[] buf)
  {
    // Slot 2 covers bytes 8 to 11; the 0xff masks stop each byte's sign bit from spreading.
    return (buf[0 + 4*i] & 0xff) << 24 | (buf[1 + 4*i] & 0xff) << 16 | (buf[2 + 4*i] & 0xff) << 8 |  buf[3 + 4*i] & 0xff;
  }

  // Writes value big-endian into 4-byte slot i
  public static void writeInt(int i, byte[] buf, int value)
  {
    // For example, the value 258 written to slot 0 gives the bytes 0, 0, 1, 2.
    buf[0 + 4*i] = (byte)(value >> 24 & 0xFF);
    buf[1 + 4*i] = (byte)(value >> 16 & 0xFF);
    buf[2 + 4*i] = (byte)(value >> 8 & 0xFF);
    buf[3 + 4*i] = (byte)(value >> 0 & 0xFF);
  }

  /**
   * Blacks out a 176x208 area and tiles sprite 10 in 4 columns 40 pixels apart and 7 rows 29
   * pixels apart.
   */
  public static void drawSpriteGrid(Graphics g) {
	  
	  g.setClip(0, 0, 176, 208);
	  g.setColor(0,0,0);
	  g.fillRect(0, 0, 176, 208);
	  for(int i = 0; i < 4; i++)
	      for(int l = 0; l < 7; l++)
	    	  	sprites[10].draw(g,8+i*40, 2+l*29,0);
  }

  /**
   * Draws three nested one-pixel borders: light, then black, then blue-grey. A nonzero type also
   * fills the inside with black.
   */
  public static void drawFrame(Graphics g,int x, int y, int width, int height, int type)
  {
    if(type != 0)
    { g.setColor(0);
      g.fillRect(x + 3, y + 3, width - 6, height - 6);
    }
    g.setColor(16448250);
    g.drawRect(x, y, width - 1, height - 1);
    g.setColor(0);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
    g.setColor(82, 90, 124);
    g.drawRect(x + 2, y + 2, width - 5, height - 5);
  }

  /**
   * Types 3 and 4 choose the border colours. Types 1 to 4 fill the inside with black, grey, white
   * and white, and type 0 adds no fill.
   */
  public static void drawButton(Graphics g,int x, int y, int width, int height, int type)
  { if(type == 3)
    	g.setColor(38, 58, 251);
    else if(type == 4)
    	g.setColor(0);
    else
    	g.setColor(0);
    g.drawRect(x, y, width - 1, height - 1);
    if(type == 3)
    	g.setColor(38, 58, 251);
    else if(type == 4)
    	g.setColor(0);
    else
    	g.setColor(0);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
    if(type == 3)
    	g.setColor(131, 142, 161);
    else if(type == 4)
    	g.setColor(82, 90, 124);
    else
    	g.setColor(0xffff00);
    g.drawRect(x + 2, y + 2, width - 5, height - 5);
    if(type != 3 | type != 4)
    {
      g.setColor(123, 56, 8);
      g.drawRect(x + 3, y + 3, width - 7, height - 7);
    }
    if(type != 0)
    {
      if(type == 1)
        g.setColor(0);
      else if(type == 2)
        g.setColor(6579300);
      else if(type == 3 | type == 4)
        g.setColor(0xffffff);
      g.fillRect(x + 3, y + 3, width - 6, height - 6);
    }
  }

  /**
   * On a load failure the method still returns the array, with the entries that failed left null.
   */
  public static Image[] loadBackground(int stage)
  {     
    Image[] images = null;
    // Stages above 23 wrap back by 23. For example, stage 30 becomes 7, table[7] is 2, and
    // bg_2.png is loaded.
    if(stage > 23) stage -= 23;
    byte backgroundIndex = backgroundTable[stage];
    try
    { 
        images = new Image[3];
        images[0] = Image.createImage("/backGround/bg_" + backgroundIndex + ".png");
        images[1] = Image.createImage("/backGround/wave_1.png");
        images[2] = Image.createImage("/backGround/wave_2.png");
    }
    catch(Exception e) 
    { e.printStackTrace();
    System.out.println("MC 806");
    }
    return images;
  }
  

  
  

  public static void incrementLap(){
	  lapCount++;
  }
  /**
   * Counts laps; incrementLap adds one on each call.
   */
  public static final int getLapCount(){
	  return lapCount;
  }
  /**
   * Returns value*scale/total, halving value and total together until value*scale stays under
   * 32767. For example, (1000,400,100) becomes (250,100), giving 250.
   */
  public static int safeScale(int value, int total, int scale) {	
	  while(value> (32767/scale)){
		  value = value/2;
		  total = total/2;
	  }
	  return value*scale/total;
  }
  /**
   * Multiplies 1 by 10 n times, so n = 0 gives 1.
   */
  private static int powerOfTen(int n){
	  	int result = 1;
	  	for(int k=0;k<n;k++)
	  			result*=10;
	  	return result;
  }
  /**
   * Draws value right-aligned in width cells 6 pixels wide, using sprites 0 to 9 as digit glyphs;
   * at most 5 digits are drawn.
   */
  public static void drawNumber(Graphics graphics, int x, int y, int width, int value) {
	  int[] digits = new int[10];
	    int count = 0;
	    int previousDigit = 0;

	    // Determine number of digits in 'value'
	    if (value < 10)
	        count = 1;
	    else if (value < 100)
	        count = 2;
	    else if (value < 1000)
	        count = 3;
	    else if (value < 10000)
	        count = 4;
	    else
	        count = 5;

	    // Extract digits from least to most significant
	    for (int a = 0; a < count; a++) {
	    	// For 472: a = 0 gives 2; a = 1 gives (72 - 2) / 10 = 7; a = 2 gives (472 - 7) / 100 =
	    	// 4.
	    	digits[a] = (value % powerOfTen(a + 1) - previousDigit) / powerOfTen(a);
	        previousDigit = digits[a];
	    }
	    // Draw each digit from right to left
	    for (int b = 0; b < count; b++) {
	        // Digit b is drawn at x + (width - 1) * 6 - b * 6, so a single digit with width 3
	        // lands at x + 12.
	        sprites[digits[b]].draw(graphics, x + (width - 1) * 6 - b * 6, y, 0);
	    }
  }
  public static int noRecord = -1;
  private static boolean loading;
  private static boolean optionFlag;
  private static MM midlet;
  private static MusicPlayer sound;
  private static int loadingStep;
  private long currentTime;
  private long lastTime;
  public static long frameTime;
  private boolean running;
  private static BaseScreen currentScene;
  private static BaseScreen previous;
  private static boolean changed;
  public static boolean skipUpdate;
  public static boolean reloadScene;
  /**
   * The loop clears this before repaint, and paint sets it when the frame is drawn.
   */
  private boolean frameDone;
  public KeySequenceDecoder inputHandler;
  private static boolean keyPending = false;
  private static int inputMode;
  /**
   * In mode 0 this holds the key waiting for run() while keyPending is true.
   */
  private byte pendingKey;
  public int showCount;
  public static String saveSlot;
  public static RecordStore currentStore = null;
  public static RecordStore optionStore = null;
  public static RecordStore storyStore = null;
  public static RecordStore survivalStore = null;
  public static RecordEnumeration recordEnum;
  public static boolean soundEnabled = true;
  public static byte option;
  public static int frameCounter = 0;
  public static Frame[] sprites;
  /**
   * Indexed by stage 0 to 23; each value picks bg_0, bg_1 or bg_2.
   */
  public static final byte[] backgroundTable = {0,0,0,0,2,2,2,2,0,0,0,0,1,1,1,1,0,0,0,0,2,2,2,2};
  public static int lapCount;
  private static GameCanvas instance;
}
