/*
 * Shows one news title and text at a time: drawText paints the strings, wrapped by character and
 * centred, over a striped background into the GameCanvas buffer, and NewsRotator calls it from its
 * own thread. Commands open the feeds and settings screens, start an update check, show the about
 * alert, exit, or move the app to the background. Key and pointer handlers do nothing, and run has
 * no body.
 */
package app.rss;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class NewsCanvas extends GameCanvas implements Runnable,CommandListener {
	
	private String currentTitle = new String();
	private String currentText = new String();
	
	/**
	 * Total horizontal margin: a line is broken once its width reaches the canvas width minus this
	 * value.
	 */
	private int horizontalBorder = 10;
	/**
	 * Top offset of the first title line.
	 */
	private int verticalBorder = 10;
	
	public NewsCanvas() {
		// false leaves key events flowing to keyPressed and the other handlers instead of
		// suppressing them.
		super(false);
		try {
			setCommandListener(this);
			
			addCommand(new Command("Ленты",Command.ITEM,1));
			
			addCommand(new Command("Настройки",Command.ITEM,1));
			
			addCommand(new Command("Проверка обновления",Command.ITEM,1));
			
			addCommand(new Command("О программе...",Command.ITEM,1));
			
			addCommand(new Command("Свернуть",Command.BACK,1));
			
			addCommand(new Command("Выход",Command.EXIT,1));
			
			loadViewSettings();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Borders change only when isViewInited is "true". The NullPointerException catch covers
	 * settings not existing yet, which is the case when MidletMain builds the canvas before
	 * creating its stores.
	 */
	public final void loadViewSettings() {
		try {
			String value = null;
			value = MidletMain.settings.getValue("isViewInited", "Settings");
			if (value != null) {
				if (value.hashCode() == "true".hashCode()) {
					value = MidletMain.settings.getValue("horizontalBorder", "Settings");
					horizontalBorder = Integer.parseInt(value);
					
					value = MidletMain.settings.getValue("verticalBorder", "Settings");
					verticalBorder = Integer.parseInt(value);
				}
			}
		} catch (NullPointerException npe) {
			
		}
	}
	
	/**
	 * Draws into the off-screen buffer and flushes it; paint shows that buffer. The strings are
	 * kept as the text on screen.
	 */
	public final void drawText(String title,String text) {
		currentTitle = title;
		currentText = text;
		
		Graphics g = null;
		
		g = getGraphics();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		
		g.setColor(255, 255, 255);
		
		g.fillRect(0, 0, getWidth(),getHeight());
		
		int width = getWidth();
		int height = getHeight();
		
		// Stripes two pixels wide are drawn every four pixels, and their blue falls from 255 at
		// the left toward about 155 at the right edge, leaving white gaps; for example, width 240
		// and i 120 give blue 255-50=205.
		for (int i=0;i<width;i+=4) {
			g.setColor(255, 255, 255-i*100/width);
			g.drawLine(i, 0, i, height);
			g.drawLine(i+1, 0, i+1, height);
		}
		
		g.setColor(0, 0, 0);
		
		int i = 0;
		int position = 0;
		int heightOffset = 0;
		
		String temp = new String();
		
		// Grow the current line one character at a time and draw it once it fills the width
		while (i<title.length()) {
			i++;
			temp = title.substring(position, i);
			// Example: with width 240 and border 10 a line is drawn once it measures 230 px or
			// more, so the character that crosses the limit stays on that line.
			if (g.getFont().stringWidth(temp) >= getWidth() - horizontalBorder) {
				// Each line is drawn twice, first in grey shifted one pixel right and down as a
				// shadow and then in colour on top, centred by subtracting half its width from the
				// middle.
				g.setColor(200, 200, 200);
				
				g.drawString(temp,
				getWidth()/2-g.getFont().stringWidth(temp)/2+1,
				verticalBorder+heightOffset+1,
				Graphics.TOP|Graphics.LEFT);
				
				g.setColor(0, 0, 150);
				
				g.drawString(temp,
				getWidth()/2-g.getFont().stringWidth(temp)/2,
				verticalBorder+heightOffset,
				Graphics.TOP|Graphics.LEFT);
				
				heightOffset+=g.getFont().getHeight();
				
				// The next line starts just after the last character drawn.
				position=i;
				temp = new String();
			}
		}
		
		// Draws what is left of the title as its last line, even when it is empty; heightOffset is
		// not advanced for it, so the text starts two plain font heights lower.
		g.setColor(200, 200, 200);
		
		g.drawString(temp,
		getWidth()/2-g.getFont().stringWidth(temp)/2+1,
		verticalBorder+heightOffset+1,
		Graphics.TOP|Graphics.LEFT);
		
		g.setColor(0, 0, 150);
		
		g.drawString(temp,
		getWidth()/2-g.getFont().stringWidth(temp)/2,
		verticalBorder+heightOffset,
		Graphics.TOP|Graphics.LEFT);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		i = 0;
		position = 0;
		temp = new String();
		while (i<text.length()) {
			i++;
			temp = text.substring(position, i);
			if (g.getFont().stringWidth(temp) >= getWidth() - horizontalBorder) {
				g.setColor(200, 200, 200);
				
				g.drawString(temp,
				getWidth()/2-g.getFont().stringWidth(temp)/2+1,
				verticalBorder+(g.getFont().getHeight()<<1)+heightOffset+1,
				Graphics.TOP|Graphics.LEFT);
				
				g.setColor(0, 0, 0);
				
				g.drawString(temp,
				getWidth()/2-g.getFont().stringWidth(temp)/2,
				verticalBorder+(g.getFont().getHeight()<<1)+heightOffset,
				Graphics.TOP|Graphics.LEFT);
				
				heightOffset+=g.getFont().getHeight();
				
				position=i;
				temp = new String();
			}
		}
		
		g.setColor(200, 200, 200);
		
		g.drawString(temp,
		getWidth()/2-g.getFont().stringWidth(temp)/2+1,
		verticalBorder+(g.getFont().getHeight()<<1)+heightOffset+1,
		Graphics.TOP|Graphics.LEFT);
		
		g.setColor(0, 0, 0);
		
		g.drawString(temp,
		getWidth()/2-g.getFont().stringWidth(temp)/2,
		verticalBorder+(g.getFont().getHeight()<<1)+heightOffset,
		Graphics.TOP|Graphics.LEFT);
		// Makes the buffer visible; GameCanvas paint then shows the same buffer on repaints.
		flushGraphics();
	}
	
	public final void paint(Graphics g) {
		super.paint(g);
	}
	
	protected final void keyPressed(int keyCode) {
		return;
	}
	
	protected final void keyReleased(int keyCode) {
		return;
	}
	
	protected final void keyRepeated(int keyCode) {
		return;
	}
	
	protected final void pointerDragged(int x,int y) {
		return;
	}
	
	protected final void pointerPressed(int x,int y) {
		return;
	}
	
	protected final void pointerReleased(int x,int y) {
		return;
	}
	
	/**
	 * Has no body, so the thread MidletMain starts on this canvas returns at once.
	 */
	public final void run() {
		
	}
	
	
	/**
	 * Command listener
	 */
	public final void commandAction(Command c,Displayable d) {
		// Commands are told apart by the hashCode of their label, so each string here must match
		// the label given in the constructor.
		if (c.getLabel().hashCode()==("Ленты").hashCode()) {
			Display.getDisplay(MidletMain.app).setCurrent(MidletMain.screens.getFeedsScreen());
		} else if (c.getLabel().hashCode()==("Настройки").hashCode()) {
			Display.getDisplay(MidletMain.app).setCurrent(MidletMain.screens.getSettingsScreen());
		} else if (c.getLabel().hashCode()==("Проверка обновления").hashCode()) {
			UpdateThread updateThread = new UpdateThread(this);
			updateThread.start();
		} else if (c.getLabel().hashCode()==("О программе...").hashCode()) {
			MidletMain.screens.showAlert(null,MidletMain.screens.getAboutScreen());
		}
		// Exit and background are chosen by command type rather than label, after the label
		// checks.
		if (c.getCommandType() == Command.EXIT) {
			MidletMain.screens.exitApp();
		}
		if (c.getCommandType() == Command.BACK) {
			// Under MIDP, setCurrent(null) asks for the application to be moved to the background.
			Display.getDisplay(MidletMain.app).setCurrent(null);
		}
	}
	
}
