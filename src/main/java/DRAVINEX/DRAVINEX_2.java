/*
 * Hosts a set of sub-applications listed in the app properties "0", "1", … behind one main menu,
 * and manages settings, a title-to-URL map, screen brightness and whole-RMS file backups. Every
 * Command is identified by its priority number, and commandAction dispatches on that number alone.
 * Background work runs through the single run() method, which reads the shared static runAction to
 * choose between launching a sub-application, a sleep timer that exits, and a periodic
 * garbage-collection loop. Settings and the URL map are each stored as one serialized record
 * (record 1) in their own record store, and the constructor reads both before the first screen is
 * shown.
 */
package DRAVINEX;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import lib.Canvas;
import lib.List;
import lib.MidControl;

public class DRAVINEX_2 extends MIDlet implements Runnable, CommandListener, ItemStateListener, MidControl {

	/**
	 * One list instance is reused for both the backup-list screen and the memory-info screen;
	 * prepareList clears it and swaps its commands each time.
	 */
	private static List menuList;
	/**
	 * The priorities of these commands are their identities: commandAction switches on
	 * getPriority(), so two commands with the same priority do the same thing.
	 */
	private final static Command restoreRamCommand = new Command("Phu\u0323c h\u00f4\u0300i RAM",Command.OK,11);
	private final static Command restoreOnCommand = new Command("Phu\u0323c h\u00f4\u0300i (ON)",Command.OK,27);
	private final static Command restoreOffCommand = new Command("Phu\u0323c h\u00f4\u0300i (OFF)",Command.OK,27);
	private final static Command backCommand = new Command("Quay la\u0323i",Command.BACK,10);
	private final static Command sleepOnCommand = new Command("Ch\u00ea\u0301 \u0111\u00f4\u0323 ngu\u0309 (ON)",Command.OK,25);
	private final static Command sleepOffCommand = new Command("Ch\u00ea\u0301 \u0111\u00f4\u0323 ngu\u0309 (OFF)",Command.OK,25);

	private final static Command backFromListCommand = new Command("Quay la\u0323i",Command.BACK,26);

	private final static Command saveCommand = new Command("L\u01b0u",Command.SCREEN,21);
	private final static Command deleteCommand = new Command("Xo\u0301a",Command.SCREEN,19);
	private final static Command editCommand = new Command("S\u01b0\u0309a",Command.SCREEN,20);
	private final static Command newCommand = new Command("Th\u00eam m\u01a1\u0301i",Command.SCREEN,18);
	/**
	 * Row in the backup list being edited, or -1 when the edit form is adding a new entry; read
	 * back by the priority-22 confirm handler.
	 */
	private int editIndex;

	/**
	 * Kept so the memory-info screen can show the last exception passed to showError(Throwable,
	 * Object).
	 */
	private static Throwable lastError;
	/**
	 * Screen to go back to when leaving the backup list with priority 26.
	 */
	private static Displayable savedScreen;
	/**
	 * Screen the edit form returns to; priority 22 also casts it to List, so it must be the backup
	 * list when the form is confirmed.
	 */
	private static Displayable formReturnScreen;
	private static Alert alert;
	/**
	 * Time of the last alert shown, used to drop alerts that come less than 1500 ms after the
	 * previous one.
	 */
	private static long lastAlertTime = 0;

	/**
	 * Backlight level from 0 to 100, shared by the brightness gauges and the saved settings.
	 */
	private static int brightness=30;
	private static Display display;
	private static Displayable pausedScreen;
	private static List mainMenu;
	public static int now;
	private static lib.MIDlet[] runningMidlets;
	/**
	 * Fixed to 30 slots, so at most 30 numbered app properties can be loaded into the menu.
	 */
	private static MidletInfo[] midletInfos = new MidletInfo[30];
	public static final PrintStream debugout = System.out;
	/**
	 * Maps a title string to a URL string; filled from the "DRAVINEX_rms_urlmap" store at startup
	 * and written back only by saveUrlMap.
	 */
	public static final Hashtable map = new Hashtable();

	private static String backgroundPath = "file:///E:/DRAVINEX.png";
	/**
	 * Milliseconds between System.gc() calls in the background loop; zero or less makes that
	 * thread end at once.
	 */
	private static long  ramGcInterval = 5000;
	private boolean canStart=true;

 /**
  * If the list already exists, it is emptied and the commands of whichever screen it last showed
  * are removed, chosen by comparing its current title with the backup-list title. The new screen
  * then adds only its own commands.
  */
 private List prepareList(String title){
   if (menuList==null){
	 menuList=new List(title,Choice.IMPLICIT);
	 menuList.setCommandListener(this);
   }else {
	   String t=menuList.getTitle();
	   menuList.deleteAll();
	   if (t=="Th\u01b0 mu\u0323c l\u01b0u"){
		 menuList.removeCommand(newCommand);
		 menuList.removeCommand(editCommand);
		 menuList.removeCommand(deleteCommand);
		 menuList.removeCommand(saveCommand);
		 menuList.removeCommand(backFromListCommand);
	   }else{
		 menuList.removeCommand(restoreRamCommand);
		 menuList.removeCommand(restoreOnCommand);
		 menuList.removeCommand(restoreOffCommand);
		 menuList.removeCommand(backCommand);
		 menuList.removeCommand(sleepOnCommand);
		 menuList.removeCommand(sleepOffCommand);
	   }
	   menuList.setTitle(title);
   }
   return menuList;
 }

 private void showBackupList(){
 // Saved before the list replaces the current screen, so the priority-26 back command can return
 // here.
 savedScreen=display.getCurrent();
   List list=prepareList("Th\u01b0 mu\u0323c l\u01b0u");
   list.addCommand(newCommand);
   list.addCommand(editCommand);
   list.setSelectCommand(editCommand);
   list.addCommand(deleteCommand);
   list.addCommand(saveCommand);
   list.addCommand(backFromListCommand);


		// Rows follow the Hashtable's key order, so a row index is only linked to its key through
		// the row's text.
		Enumeration e=map.keys();
		while (e.hasMoreElements()){
		  String s=(String)e.nextElement();
		  list.append(s,null);
		}
		list.setCommandListener(this);
		display.setCurrent(list);
 }

 private void showMemoryInfo(){
   List list=prepareList("B\u00f4\u0323 nh\u01a1\u0301 \u0111i\u00ea\u0323n thoa\u0323i");
   list.addCommand(restoreRamCommand);
   // Each toggle shows ON while its thread is absent and OFF while it runs; both share one
   // priority, so one handler starts or stops the thread.
   list.addCommand(restoreThread==null?restoreOnCommand:restoreOffCommand);
   list.addCommand(backCommand);
   list.addCommand(sleepThread==null?sleepOnCommand:sleepOffCommand);
   list.setFitPolicy(Choice.TEXT_WRAP_ON);
   Runtime runtime=Runtime.getRuntime();
   // Runtime values are in bytes; dividing by 1024 shows them in kilobytes, for example 2097152
   // bytes becomes "2048 k".
   list.append("RAM:"+(runtime.totalMemory()/1024)+" k",null);
   list.append("RAM tr\u00f4\u0301ng:"+(runtime.freeMemory()/1024)+" k",null);
   list.append("Ma\u0323ch:"+Thread.activeCount(),null);

   if (pausedScreen!=null){
	 list.append("Hi\u00ea\u0309n thi\u0323 : ",null);
	 list.append(pausedScreen.toString(),null);
   }

   if (lastError!=null){
	 list.append("Exception : ",null);
	 list.append(lastError.toString(),null);
   }

   display.setCurrent(list);
 }

 private void showEditForm(String title,String url){
   // Remembered so that cancel (priority 23) and confirm (priority 22) both return to the list
   // that opened the form.
   formReturnScreen=display.getCurrent();
   Form form=new Form("S\u01b0\u0309a");
   form.append(new TextField("M\u0103\u0323c \u0111i\u0323nh",title,512,TextField.ANY));
   form.append(new TextField("M\u01a1\u0301i:",url,512,TextField.ANY));

   form.setCommandListener(this);
   // Priority 22 confirms and priority 23 cancels; both are handled in commandAction.
   form.addCommand(new Command("Xa\u0301c nh\u00e2\u0323n",Command.OK,22));
   form.addCommand(new Command("Hu\u0309y",Command.BACK,23));
   display.setCurrent(form);
 }

 /**
  * Writes the whole map into record 1 as alternating writeUTF key and value, the same layout
  * initialize reads until readUTF fails. An empty map with an existing record stores a zero-length
  * record. When the store has no records yet, a first record is added instead of overwritten.
  */
 private static void saveUrlMap(){
   Hashtable map=DRAVINEX_2.map;
   try{
	 RecordStore store=RecordStore.openRecordStore("DRAVINEX_rms_urlmap",true);
	 try{
	 if (map.isEmpty() && store.getNumRecords()>0) {
	   store.setRecord(1,new byte[0],0,0);
	 }else{
	   ByteArrayOutputStream baos=new ByteArrayOutputStream();
	   DataOutputStream dos=new DataOutputStream(baos);
	   Enumeration em=map.keys();
	   while (em.hasMoreElements()){
		 String key=(String)em.nextElement();
		 dos.writeUTF(key);
		 dos.writeUTF((String)map.get(key));
		 }
	   dos.flush();
	   dos.close();
	   byte[] d=baos.toByteArray();
	   if (store.getNumRecords()>0)
		 store.setRecord(1,d,0,d.length);
	   else
		 store.addRecord(d,0,d.length);
	 }
	 }finally{store.closeRecordStore();}
	}catch(Exception e){lib.Display.mc.showError(e,lib.Display.mc);}
 }

 private static String getFieldText(Form form,int i){
		// Form item i must be a TextField, or the cast throws ClassCastException.
		return ((TextField)form.get(i)).getString();
 }

 /**
  * Returns the fallback for any parse failure, so an empty or non-numeric field such as "" or
  * "abc" gives f.
  */
 private static int parseIntOr(String s,int f){
	try{
	  return Integer.parseInt(s);
	}catch(Exception e){}
	return f;
 }

 private static long parseLongOr(String s,long f){
	try{
	  return Long.parseLong(s);
	}catch(Exception e){}
	return f;
 }

 private void showMainMenu(){
	mainMenu=new List("MENU - SHINT",Choice.IMPLICIT);
	if (backupPath==null)
	  backupPath="file:///E:/"+getAppProperty("MIDlet-Name")+".db";

	// Reads the properties "0", "1", "2", … and stops at the first missing one, so the numbering
	// must have no gaps.
	for (int i=0;true;i++){
	  String className=getAppProperty(String.valueOf(i));
	  if (className==null)
		break;
	  MidletInfo info=MidletInfo.getInstance(className);
	  midletInfos[i]=info;
	  mainMenu.append(info.name,info.icon);
	}
	// Sized to the number of menu rows, so a row index is also the index of its running instance.
	runningMidlets=new lib.MIDlet[mainMenu.size()];

	// These priorities (0, 1, 5, 8, 4, 3, 2) are the main menu's actions in commandAction.
	mainMenu.addCommand(new Command("Cha\u0323y \u01b0\u0301ng du\u0323ng",Command.SCREEN,0));
	mainMenu.addCommand(new Command("D\u01b0\u0300ng \u01b0\u0301ng du\u0323ng",Command.SCREEN,1));
	mainMenu.addCommand(new Command("Thu nho\u0309",Command.SCREEN,5));
	mainMenu.addCommand(new Command("Ca\u0300i \u0111\u0103\u0323t \u0111\u00f4\u0323 sa\u0301ng",Command.SCREEN,8));
	mainMenu.addCommand(new Command("Tu\u0300y cho\u0323n RAM",Command.SCREEN,4));
	mainMenu.addCommand(new Command("Ca\u0300i \u0111\u0103\u0323t c\u01a1 ba\u0309n",Command.SCREEN,3));
	mainMenu.addCommand(new Command("Thoa\u0301t",Command.EXIT,2));

	mainMenu.setCommandListener(this);
	display.setCurrent(mainMenu);
	// The initial value of backgroundPath is not null, so the background is normally loaded right
	// after the menu appears.
	if (backgroundPath!=null)
	  loadBackground();

 }

	public void run() {
	 // runAction is read when the thread starts; commandAction sets it just before calling
	 // start().
	 if (runAction >=0) {
		int index=runAction;
		try {
		  MidletInfo mi=midletInfos[index];
		   lib.MIDlet midlet = mi.newInstance();
		  if (midlet != null) {
			 // The running instance is stored and the row icon is switched to its running variant
			 // before start(), so the menu already shows it as running.
			 runningMidlets[index]=midlet;
			 mainMenu.set(index, mi.name, MidletInfo.runimg(mi.icon));
			 midlet.start();
		  }
		}catch(Throwable e){showError(e,this);}
		// Clears the guard set by priority 0, allowing the next launch even if this one threw.
		canStart=true;
	 }else if(runAction==-1) {
		try{
		  // An interrupt from the priority-25 toggle ends the sleep with an exception, which is
		  // caught, so the app keeps running.
		  Thread.sleep(sleepTimeout);
		  for (int i=0;i<runningMidlets.length;i++)
			if (runningMidlets[i]!=null){
			  try{
				runningMidlets[i].notifyDestroyed();
				}catch(Throwable e){}
			}
		  notifyDestroyed();
		 }catch(Exception e){}
		}else{
	  if (ramGcInterval>0)
		try{
		  while (true) {
			Thread.sleep(ramGcInterval);
			// Loops until the thread is interrupted by the priority-27 toggle, whose
			// InterruptedException ends the loop.
			System.gc();
		   }
		}catch(Exception e){}
	  }
	}

	private static int runAction;// >=0: start that midlet, -1: sleep timer, otherwise: periodic gc
	private Thread sleepThread;
	private Thread restoreThread;

	private static String accessPassword="";
	private static String backupPath;

	public void showError(Throwable e1,Object thrower) {
	// Stored for the memory-info screen before the alert is shown.
	lastError=e1;
	showError(thrower+": "+e1.toString());
	}

	public static void showError(String str) {
	// Alerts closer than 1500 ms to the previous one are dropped, so a burst of errors shows only
	// the first message.
	if (System.currentTimeMillis()-lastAlertTime>1500) {
	  lastAlertTime=System.currentTimeMillis();
	  // FOREVER keeps the alert up until the user dismisses it.
	  alert.setTimeout(Alert.FOREVER);
	  alert.setString(str);
	  // Display.setCurrent(Alert, Displayable) rejects an Alert as the next screen, so when an
	  // alert is already showing, the main menu is used as the screen to return to.
	  display.setCurrent(alert,
		(display.getCurrent() instanceof Alert)
		?mainMenu
		:display.getCurrent()
		);
	  }
	}

	/**
	 * File layout, per record store: the store name as UTF, then for each record its id as int,
	 * its length as int and its bytes (length 0 writes no bytes), then an int 0 that ends the
	 * store. restoreRecords reads the same layout.
	 */
	private static void backupRecords(){
		FileConnection fc=null;
		try{
	  fc = (FileConnection)Connector.open(backupPath,Connector.WRITE);
	  try{
		// truncate(0) empties an existing file; if it throws, for example because the file does
		// not exist, create() makes it.
		fc.truncate(0);
	  }catch(Exception e){
		fc.create();
	  }
		}catch(Throwable e){
	 lib.Display.mc.showError(e,lib.Display.mc);
		}
		DataOutputStream dos;
		// If Connector.open failed above, fc is still null and this call throws, so the method
		// reports the error and returns without writing.
		try{
	  dos=fc.openDataOutputStream();
	}catch(Exception e){
	  lib.Display.mc.showError(e,lib.Display.mc);
	  try{fc.close();}catch(Exception e2){}
	  return;
	}
	try{
	  String[] lst=RecordStore.listRecordStores();
	  int count=lst==null?0:lst.length;
	  if (count>0)
		for (int j=0;j<count;j++){
		  String rmsName=lst[j];
		  dos.writeUTF(rmsName);
		  RecordStore rs=RecordStore.openRecordStore(rmsName,false);
		  try{
		  RecordEnumeration item=rs.enumerateRecords(null,null,false);
		  while (item.hasNextElement()){
			int id=item.nextRecordId();
			byte[] data=rs.getRecord(id);
			dos.writeInt(id);
			if (data!=null && data.length>0) {
			  dos.writeInt(data.length);
			  dos.write(data);
			  dos.flush();
			}else{
			  dos.writeInt(0);
			}
		  }
		  // The 0 terminator is safe because RMS record ids start at 1, so no real record has id
		  // 0.
		  dos.writeInt(0);
		  }finally{rs.closeRecordStore();}
		}
 	 showError("\u0110a\u0303 ta\u0323o sao l\u01b0u");
	}catch(Throwable e){
	 lib.Display.mc.showError(e,lib.Display.mc);
	}finally{
	  try{
		dos.flush();dos.close();fc.close();}catch (Exception e){}
	}
	}

	/**
	 * Reads stores until readUTF finds no more data, which is the normal end. Each store is deleted
	 * and made again, so that every backed-up ID can be added anew.
	 */
	private static void restoreRecords(){
	// readFileBytes returns null on failure, and the method then does nothing.
	byte[] data=readFileBytes(backupPath);
	if (data==null) return;
	try{
	  DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
	  // Zero-length record added as padding so record ids can be advanced up to the backed-up id.
	  byte[] d=new byte[0];
	  while (true){
		String rms="";
		try{
		  rms=dis.readUTF();
		}catch(Exception e){
		  dis.close();
		  showError("\u0110a\u0303 nh\u00e2\u0323p kh\u00e2\u0309u sao l\u01b0u");
		  return;
		}
		// Failures such as a store that does not exist yet are ignored; the store is then created
		// empty.
		try{RecordStore.deleteRecordStore(rms);}catch(Exception e){}
		RecordStore store=RecordStore.openRecordStore(rms,true);
		try{
		while (true){
		  int id=dis.readInt();
		  // The 0 written after each store's records ends that store; the outer loop then reads
		  // the next store name.
		  if (id<=0) break;
		  int len=dis.readInt();
		  // Pads with empty records until the id exists. For example, with backed-up ids 1 and 4,
		  // id 1 adds record 1; id 4 adds records 2, 3 and 4, and only 4 is then filled, so 2 and
		  // 3 stay empty.
		  while (store.getNextRecordID()<=id)
			store.addRecord(d,0,0);
		  // A stored length of 0 leaves the padded record empty, matching the empty or null record
		  // that was backed up.
		  if (len>0){
			byte[] record=new byte[len];
			dis.readFully(record);
			store.setRecord(id,record,0,record.length);
			}
		  }
		}finally{store.closeRecordStore();}
	  }
		}catch(Throwable e){
		 lib.Display.mc.showError(e,lib.Display.mc);
		}
	}

	/**
	 * Reads the whole file into an array of fileSize() bytes, looping because read may return
	 * fewer bytes than asked. An open failure is reported and other failures return null silently.
	 */
	private static byte[] readFileBytes(String path){
		FileConnection fc=null;
		try{
		  fc= (FileConnection)Connector.open(path,Connector.READ);
		  }catch(Throwable e){
		lib.Display.mc.showError(e,lib.Display.mc);
		return null;
	  }
		try{
	  InputStream is=fc.openInputStream();
	  int size=(int)fc.fileSize();
	  byte[] data=new byte[size];
	  int sizeleft=size;
	  while(sizeleft>0){
		// The write offset is size-sizeleft; for a 1000-byte file whose first read returns 600,
		// the next read starts at offset 600 and asks for 400.
		sizeleft-=is.read(data,size-sizeleft,sizeleft);
	  }
	  is.close();
	  fc.close();
	  return data;
	  }catch(Exception e){try{fc.close();}catch(Exception e2){}}
	  return null;
	}

	/**
	 * The brightness form holds a fine gauge (max 100) at index 0 and a coarse gauge (max 10) at
	 * index 1; the one that changed is told apart by its max value, and the other is set to match.
	 * For example, fine 47 sets coarse 4, and coarse 6 sets brightness and fine to 60. The value
	 * is applied at once but saved only by priority 24.
	 */
	public void itemStateChanged(Item i) {
	  try{
		Form form=(Form)display.getCurrent();
		Gauge gauge=(Gauge)i;
		if (gauge.getMaxValue()>10){
		  brightness=gauge.getValue();
		  ((Gauge)form.get(1)).setValue(brightness/10);
		}else{
		  brightness=gauge.getValue()*10;
		  ((Gauge)form.get(0)).setValue(brightness);
		}
		// Any failure, for example on a device without this Nokia API, is ignored.
		DeviceControl.setLights(0,brightness);
	  }catch(Throwable e){}
	}

	private static int backgroundOpacity=100;
	private static void loadBackground(){
	  // The old images are released and collected first, so the old and new bitmaps do not need
	  // memory at the same time.
	  Canvas.buff=null;
	  Canvas.image=null;
	  System.gc();
	  if (backgroundPath!=null && backgroundPath.length()>0){
		Image image=null;
		// A path starting with "/" is loaded as a resource inside the application JAR; any other
		// path is read as a file through FileConnection.
		if (!backgroundPath.startsWith("/")) {
		  byte[] bytes=readFileBytes(backgroundPath);
		  if (bytes==null) return;
		  try{ image=Image.createImage(bytes,0,bytes.length);
		  }catch(Throwable t){}
		}else{
		  try{image=Image.createImage(backgroundPath);
		  }catch(Throwable t){}
		  }
		if (image!=null) {
		  int width=image.getWidth();
		  int height=image.getHeight();
		  int [] buffer=new int[width*height];
		  image.getRGB(buffer,0,width,0,0,width,height);
		  // AND each pixel's alpha with the configured opacity, keep the colour
		  int mask=backgroundOpacity<<24|0xffffff;
		  for(int i=buffer.length-1; i>=0; i--)
    	    buffer[i]&=mask;
		  // processAlpha true makes the reduced alpha values take effect when the image is drawn.
		  Canvas.image=Image.createRGBImage(buffer,width,height,true);
		  System.gc();
		}
	  }
	}

  /**
   * Finds the slot by reference, clears it, restores the normal icon and sets pausedScreen to the
   * main menu, so a later resume() shows the menu and not the closed application.
   */
  public void destroy(lib.MIDlet midlet){
	display.setCurrent(mainMenu);
	MidletInfo info;
	lib.Display.midlets.remove(midlet);
	int i=0;
	while (i<runningMidlets.length){
	  if (midlet == runningMidlets[i])
		break;
	  i++;
	}
	runningMidlets[i] = null;
	info=midletInfos[i];
	mainMenu.set(i, info.name, info.icon);
	pausedScreen=mainMenu;
	info.destroy(midlet);
	System.gc();
  }

	public void pause(){
	  // A null current screen is not stored, so resume() returns to the last real screen.
	  if (display.getCurrent()!=null) {
		pausedScreen=display.getCurrent();
	  }
	  display.setCurrent(mainMenu);
	}
	public void resume(){
	  display.setCurrent(pausedScreen);
	}

	private static long sleepTimeout=5*60*1000;

	/**
	 * All setup happens here, not in startApp, so the settings and the first screen are ready
	 * before the platform starts the app; the saved brightness is then applied.
	 */
	public DRAVINEX_2() {
		initialize();
	   try{
		DeviceControl.setLights(0,brightness);
	  }catch(Throwable e){}
	}

	public void startApp() {}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public void commandAction(Command cmd, Displayable disp) {
	 // Read once here; -1 means no selection, and the range checks in cases 0 and 1 reject it.
	 int mainSelIndex=mainMenu==null?0:mainMenu.getSelectedIndex();
	switch (cmd.getPriority()) {
	 case 13 :
		notifyDestroyed();
		return;
		case 4:
		 showMemoryInfo();
		return;
	 case 2:
		// Stops every hosted application before exiting, the same way the sleep timer does.
		for (int i=0;i<runningMidlets.length;i++){
		 if (runningMidlets[i]!=null){
			try {
			  runningMidlets[i].notifyDestroyed();
			}catch(Throwable e){}
		  }
		}
		notifyDestroyed();
	 return;
	 case 21:
		saveUrlMap();
		return;
	 case 23:
		display.setCurrent(formReturnScreen);
		return;
	 case 14:
	 return;
	 case 10:
	 // Every back command with priority 10 clears both saved return screens and shows the main
	 // menu.
	 formReturnScreen=null;savedScreen=null;
	  display.setCurrent(mainMenu);
	  return;
	 case 5:
	  // Setting a null current screen asks the platform to move the app to the background, and
	  // notifyPaused reports the paused state.
	  display.setCurrent(null);
	  notifyPaused();
	 return;
	 case 15:
	 return;
	 case  3 : {
		// The order of the fields appended below is the index order that the priority-9 save
		// handler reads with getFieldText, so both must change together.
		Form form = new Form("Ca\u0300i \u0111\u0103\u0323t c\u01a1 ba\u0309n");
		form.addCommand(new Command("Quay la\u0323i", Command.BACK, 10));
		form.addCommand(new Command("L\u01b0u", Command.OK, 9));
		form.append(new TextField("Phi\u0301m thu nho\u0309:", String.valueOf(Canvas.menukey), 10, TextField.NUMERIC));
		form.append(new TextField("Th\u01a1\u0300i gian \u0111a\u0301p \u01b0\u0301ng:", String.valueOf(Canvas.waittime), 10, TextField.NUMERIC));
		form.append(new TextField("B\u00e2\u0301m gi\u01a1\u0300 ngu\u0309:", String.valueOf(sleepTimeout/1000),12, TextField.NUMERIC));
		form.append(new TextField("C\u01a1\u0303 icon (r\u00f4\u0323ng * cao):", MidletInfo.iconwidth + "*" + MidletInfo.iconheight,12, TextField.ANY));
		form.append(new TextField("Khoa\u0309ng RAM \u0111\u01b0\u01a1\u0323c phu\u0323c h\u00f4\u0300i:",String.valueOf(ramGcInterval),12, TextField.NUMERIC));
		form.append(new TextField("\u0110\u00f4\u0323 trong su\u00f4\u0301t (1-255):", String.valueOf(DRAVINEX_2.backgroundOpacity), 3, TextField.NUMERIC));
		form.append(new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n hi\u0300nh n\u00ea\u0300n:", String.valueOf(DRAVINEX_2.backgroundPath), 256, TextField.ANY));
		form.append(new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n sao l\u01b0u:", backupPath, 256, TextField.ANY));
		form.append(new TextField("Ma\u0303 s\u00f4\u0301 truy c\u00e2\u0323p:", accessPassword,20,TextField.ANY));
		form.append(new TextField("Phi\u0301m chu\u0323p ma\u0300n hi\u0300nh:", String.valueOf(Canvas.jiekey), 10, TextField.NUMERIC));
		form.append(new TextField("Th\u01a1\u0300i gian chu\u0323p:", String.valueOf(Canvas.jietime), 10, TextField.NUMERIC));
		form.append(new TextField("Ch\u00e2\u0301t l\u01b0\u01a1\u0323ng ne\u0301n:", String.valueOf(Canvas.savelevel), 10, TextField.NUMERIC));
		form.append(new TextField("L\u01b0u", Canvas.savepath, 200, TextField.ANY));
		form.addCommand(new Command("Ta\u0323o sao l\u01b0u", Command.OK, 6));
		form.addCommand(new Command("Nh\u00e2\u0323p kh\u00e2\u0309u sao l\u01b0u", Command.OK, 7));
		form.addCommand(new Command("Th\u01b0 mu\u0323c l\u01b0u", Command.OK, 17));
		form.setCommandListener(this);
		display.setCurrent(form);
	  }
	 return;
	 case 8:{
	  Form form=new Form("Chi\u0309nh \u0111e\u0300n ma\u0300n hi\u0300nh");
	  form.setCommandListener(this);
	  // Index 0 is the fine gauge (0-100) and index 1 the coarse gauge (0-10); itemStateChanged
	  // relies on this order.
	  form.append(new Gauge("\u0110\u00f4\u0323 sa\u0301ng",true,100,brightness));
	  form.append(new Gauge("\u0110\u00f4\u0323 sa\u0301ng",true,10,brightness/10));
	  form.setItemStateListener(this);
	  form.addCommand(new Command("Quay la\u0323i",Command.BACK,10));
	  form.addCommand(new Command("L\u01b0u",Command.OK,24));
	  display.setCurrent(form);
	 }return;
	 case 9:{
		Form form=(Form)disp;
		Canvas.menukey=parseIntOr(getFieldText(form,0),42);
		Canvas.waittime=parseLongOr(getFieldText(form,1),500);
		// The field holds seconds; appending "000" turns them into milliseconds, so "300" becomes
		// 300000. An empty field gives "000", which parses as 0, not the fallback.
		sleepTimeout=parseLongOr(getFieldText(form,2)+"000",300000);
		String text=getFieldText(form,3);
		int index=text.indexOf('*');
		// The text must be width*height with a non-empty width. For "24*32", index is 2: width is
		// "24", index++ skips the '*', and height is "32".
		if (index>0){
		  MidletInfo.iconwidth = parseIntOr(text.substring(0,index++),20);
		  MidletInfo.iconheight = parseIntOr(text.substring(index),20);
		  MidletInfo info;
		  for (int i=0;i<runningMidlets.length;i++){
			info=midletInfos[i];
			info.updateIcon();
			// Running applications keep the running variant of their rebuilt icon.
			mainMenu.set(i,info.name,(runningMidlets[i]==null)?info.icon:MidletInfo.runimg(info.icon));
		  }
		}
		// The old values are kept to decide below whether the background must be reloaded.
		String oldBackgroundPath=DRAVINEX_2.backgroundPath;
		int oldOpacity=DRAVINEX_2.backgroundOpacity;
		ramGcInterval=parseLongOr(getFieldText(form,4),5000);
		DRAVINEX_2.backgroundOpacity=parseIntOr(getFieldText(form,5),100);
		DRAVINEX_2.backgroundPath=getFieldText(form,6);
		backupPath=getFieldText(form,7);
		accessPassword=getFieldText(form,8);
	Canvas.jiekey=parseIntOr(getFieldText(form,9),-10);
	Canvas.jietime=parseIntOr(getFieldText(form,10),200);
	Canvas.savelevel=parseIntOr(getFieldText(form,11),1);
	Canvas.savepath=getFieldText(form,12);
		// saveSettings also makes the main menu the current screen, so this form is left after
		// saving.
		saveSettings();
		form.deleteAll();
		// Reloads only when a new path longer than one character is set, or when the opacity
		// changed.
		if ((DRAVINEX_2.backgroundPath!=null && DRAVINEX_2.backgroundPath.length()>1
			&& !DRAVINEX_2.backgroundPath.equals(oldBackgroundPath))
		|| oldOpacity!=DRAVINEX_2.backgroundOpacity ){
			 loadBackground();
		  }
		return;
	 }
 case 1:
  // Stops only the selected application, and only when the command came from the main menu.
  if (disp==mainMenu){
	 if (mainSelIndex>=0 && mainSelIndex<runningMidlets.length && runningMidlets[mainSelIndex]!=null) {
	  try {
		runningMidlets[mainSelIndex].notifyDestroyed();
	  }catch(Exception e){showError(e,this);}
	 }
	}
 return;
 case 19:
  List list=(List)disp;
	try{
	// Removes the entry only in memory; it is kept on storage only after Save (priority 21).
	map.remove(list.getString(list.getSelectedIndex()));
		list.delete(list.getSelectedIndex());
	}catch(Exception e){}
 return;
 case 12 : {
  Form form=(Form)disp;
  // Compares the typed text with the stored password; on a match the password form is replaced by
  // the main menu.
  if (getFieldText(form,0).equals(accessPassword)){
	form.deleteAll();
	showMainMenu();
  }else{
  showError("M\u00e2\u0323t kh\u00e2\u0309u l\u00f4\u0303i");
  }
  }
 return;
 case 6 : backupRecords();return;
 case 7 : restoreRecords(); return;
 case 11:
  // Collects garbage first, so the refreshed memory screen shows the free memory after collection.
  System.gc();
  showMemoryInfo();
 return;
 case 18:
	editIndex=-1;
  showEditForm("","");
 return;
 case 20:
  list=(List)disp;
	 try{
	  editIndex=list.getSelectedIndex();
	  showEditForm(list.getString(editIndex),(String)map.get(list.getString(editIndex)));
	 }catch(Exception e){}
 return;
 case 22:
  Form form=(Form)disp;
  // formReturnScreen was set by showEditForm and here is the backup list.
  list=(List)formReturnScreen;
  String title=((TextField)form.get(0)).getString();
  String url=((TextField)form.get(1)).getString();
  // When editing, the old key is removed and the row renamed. A new title is appended only if it
  // is not already a key, so adding an existing title replaces its URL without a second row.
  if (editIndex>=0){
	String key=list.getString(editIndex);
	map.remove(key);
	list.set(editIndex,title,null);
  }else if (!map.containsKey(title)){
	list.append(title,null);}
	map.put(title,url);
	display.setCurrent(formReturnScreen);
 return;
 case 0:{
  if (disp==mainMenu) {
	int runIndex=mainSelIndex;
	if (runIndex>=0 && runIndex<runningMidlets.length) {
	  // A running application is brought back to the front; otherwise a launch thread starts, and
	  // canStart blocks a second launch until run() finishes starting this one.
	  if (runningMidlets[runIndex]!=null)
		runningMidlets[runIndex].showDisplay();
	  else if (canStart){
		runAction=runIndex;
		canStart=false;
		new Thread(this).start();
	   }
	}
	}
 }return;
 case 26:
	 // Returns to the screen that was current when the backup list was opened.
	 display.setCurrent(savedScreen);
	return;
 case 16: return;
 case 17: showBackupList(); return;
 // Used by the brightness form; the value is already in brightness, so only saving is needed.
 case 24: saveSettings(); return;
 case 25:
  // Interrupting the sleep thread makes its sleep throw, so it ends without exiting the app.
  if (sleepThread!=null) {
	sleepThread.interrupt();
	sleepThread=null;
  }else{
	runAction=-1;
	sleepThread=new Thread(this);
	sleepThread.start();
  }
  showMemoryInfo();
  return;
 case 27:
  if (restoreThread!=null) {
	restoreThread.interrupt();
	restoreThread=null;
  }else{
	// Starts the periodic garbage-collection loop; both toggles refresh the memory screen so the
	// button text changes between ON and OFF.
	runAction=-2;
	restoreThread=new Thread(this);
	restoreThread.start();
  }
  showMemoryInfo();
 default:
 }
	}

	/**
	 * Writes settings into record 1 in a fixed order that initialize reads back in the same order,
	 * so a field can only be added in both places at the same position. waittime and jietime are
	 * written as int, and savelevel as a single byte, so only its low 8 bits are kept.
	 */
	private static void saveSettings(){
 try{
	 RecordStore rs=RecordStore.openRecordStore("DRAVINEX_rms_setting",true);
   try{
   ByteArrayOutputStream baos;
   DataOutputStream dos=new DataOutputStream(baos=new ByteArrayOutputStream());
   dos.writeInt(Canvas.menukey);
   dos.writeInt((int)Canvas.waittime);
   dos.writeUTF(accessPassword);
   dos.writeUTF(backupPath);
   dos.writeShort(brightness);
   dos.writeLong(sleepTimeout);
   dos.writeUTF(backgroundPath);
   dos.writeShort(backgroundOpacity);
   dos.writeShort(MidletInfo.iconwidth);
   dos.writeShort(MidletInfo.iconheight);
   dos.writeLong(ramGcInterval);

  dos.writeInt(Canvas.jiekey);
  dos.writeInt((int)Canvas.jietime);
  dos.writeByte(Canvas.savelevel);
  dos.writeUTF(Canvas.savepath);
   dos.close();
   byte[] d=baos.toByteArray();
   if (rs.getNumRecords()>0)
	 rs.setRecord(1,d,0,d.length);
   else
	 rs.addRecord(d,0,d.length);
   }finally{rs.closeRecordStore();}
  }catch(Exception e){
	lib.Display.mc.showError(e,lib.Display.mc);
		}
	// Every call ends on the main menu, including the calls from the brightness form and the
	// basic-settings form.
	display.setCurrent(mainMenu);
	}



	private void initialize() {
		// Registers this instance and the Display in lib's static fields before any screen is
		// built; other methods read lib.Display.mc for error reports.
		lib.Display.mc=this;
	  lib.MIDlet.mid=this;
	  lib.Display.d=display=Display.getDisplay(this);
	  alert=new Alert("G\u01a1\u0323i y\u0301","",null,AlertType.INFO);
	  try{
		 // Opening with false throws if the store does not exist, and the catch then puts in one
		 // default map entry.
		 RecordStore rs=RecordStore.openRecordStore("DRAVINEX_rms_urlmap",false);
		  if (rs.getNumRecords()>0){
			byte[] data=rs.getRecord(1);
			if (data!=null){
				 DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
			  while (true){
				try{
				  // Reads key and value pairs until readUTF throws at the end of the data, which
				  // is the normal way out of this loop.
				  map.put(dis.readUTF(),dis.readUTF());
				}catch(Exception e){dis.close();break;}
			  }
			}
		  }
		  rs.closeRecordStore();
		}catch(Exception e){
		  map.put("sms://106*","sms://10086");
		}
		try{
		  // A missing settings store throws here, and the catch shows the main menu with the
		  // default field values.
		  RecordStore rs=RecordStore.openRecordStore("DRAVINEX_rms_setting",false);
		  if (rs.getNumRecords()>0){
			byte[] data=rs.getRecord(1);
			if (data==null){
			  showMainMenu();
			  rs.closeRecordStore();
			  return;
			}
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
			// Fields are read in the same order saveSettings writes them.
			Canvas.menukey=dis.readInt();
			Canvas.waittime=dis.readInt();
			accessPassword=dis.readUTF();
			backupPath=dis.readUTF();
			brightness=dis.readShort();
			sleepTimeout=dis.readLong();
			backgroundPath=dis.readUTF();
			backgroundOpacity=dis.readShort();
			MidletInfo.iconwidth=dis.readShort();
			MidletInfo.iconheight=dis.readShort();
			ramGcInterval=dis.readLong();

			Canvas.jiekey=dis.readInt();
			Canvas.jietime=dis.readInt();
			Canvas.savelevel=dis.readByte();
			Canvas.savepath=dis.readUTF();
		  
			dis.close();
			// A non-empty password shows a password form first; its priority-12 confirm leads to
			// the main menu, and priority 13 exits.
			if (accessPassword.length()>0) {
			  Form form=new Form("M\u00e2\u0323t kh\u00e2\u0309u");
			  form.append(new TextField("Ma\u0303 s\u00f4\u0301 truy c\u00e2\u0323p:","",20,TextField.ANY));
			  form.setCommandListener(this);
			  form.addCommand(new Command("Xa\u0301c nh\u00e2\u0323n",Command.OK,12));
			  form.addCommand(new Command("Thoa\u0301t",Command.EXIT,13));
			  display.setCurrent(form);
			}else{
			 showMainMenu();
		   }
		 }else showMainMenu();
		  rs.closeRecordStore();
		}catch(Exception e){
		  showMainMenu();return;
		}
	}
}
