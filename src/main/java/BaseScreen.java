/*
 * Abstract base for screens: subclasses supply drawing, per-tick update, enter and exit hooks, key
 * handling and reset. The base holds visibility flags and overridable defaults: no close, not
 * finished, and commands ignored.
 */
import javax.microedition.lcdui.Graphics;

/**
 * BaseScreen: 面板的基类
 */
public abstract class BaseScreen {
	/**
	 * Static, so one sound setting is shared by every screen; MenuScreen flips it and reads it for
	 * its on/off label.
	 */
	protected static boolean soundOn = true; // 声音开关
	protected static boolean shown = false;
	
	// 面板是否可见
	protected boolean visible = false;
	protected boolean focused = false;
	
	protected boolean dirty = false;

	protected BaseScreen() {
	}
	
	/**
	 * 获取控件显示状态
	 * 
	 * @return
	 */
	protected boolean getVisible() {
		return visible;
	}

	/**
	 * 设置控件显示状态
	 * 
	 * @param isVisible
	 */
	protected void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}
	
	protected abstract void drawScreen(Graphics g);
	
	protected abstract void drawOverlay(Graphics g);

	protected abstract void update();

	protected abstract void onEnter();
	protected abstract void onExit();
	
	protected abstract void onKey(byte action);
	protected void onCommand(int command){
		
	}
	
	protected abstract void reset();
	protected boolean canClose(){
		return false;
	}

	protected boolean isFinished(){
		return false;
	}
}
