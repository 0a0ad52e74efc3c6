/*
 * MIDlet entry point: the constructor creates one screen of each kind, the level scene and a
 * GameSave, and keeps them in static fields that the rest of the program reads, for example
 * Hero.exportState writing MM.save. startApp builds the GameCanvas once and reuses it when
 * resumed. exit goes through the canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MM extends MIDlet
{
    public MM()
    {
        System.gc();
        game = new LevelScene();
        menu = new MenuScreen();
        battle = new BattleScreen();
        title = new TitleScreen();
        save = new GameSave();
        splash = new SplashScreen();
    }
    
    protected void startApp()
    {
        // Created only on the first start, so later resumes show the same canvas.
        if(canvas == null)
            canvas = GameCanvas.getInstance(this);
        display.setCurrent(canvas);
    }
    
    public static void exit()
    {
        canvas.destroyMidlet();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        display = null;
    }
    
    public static int randomRange(int minVal,int maxVal){
        // Result lies in [minVal, maxVal), e.g. (3, 7) gives 3 to 6; equal bounds divide by zero.
        return minVal+Math.abs(random.nextInt())%(maxVal-minVal);
    }
    
    public static MenuScreen menu;
    public static SplashScreen splash;
    public static TitleScreen title;
    public static LevelScene game;
    public static BattleScreen battle;
    public static GameSave save;
    private Display display = Display.getDisplay(this);
    private static GameCanvas canvas;
    private static Random random=new Random(System.currentTimeMillis());
}
