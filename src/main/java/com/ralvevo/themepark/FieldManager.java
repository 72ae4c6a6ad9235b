package com.ralvevo.themepark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

// Manages the field state.
// This class handles:
// Loading data from the internal memory.
// Loading the "initial field" file on the first launch.
// Saving to the internal memory.
// Providing methods to modify and query the field.
// Managing the visitors that walk on the roads.
public final class FieldManager
{
	public static int STATE_NONE   = -1;
	public static int STATE_EMPTY  = 0;
	public static int STATE_LOADED = 1;
	public static int STATE_SAVED  = 2;
	
	private boolean ready      = false;	// True if the field is ready to use.
	private boolean layoutDirty = false;	// True if the render list must be rebuilt.
	private boolean loading    = false;	// True if the field is currently loading.
	private boolean queueDirty = false;	// True if the list of road pieces must be rebuilt.
	private boolean needsRefresh = false;	// True if the reservations of the items must be cleared.
	private boolean saveNeeded = false;	// True if the field state has changed since the last save.
	private boolean countDirty = false;	// True if the active visitor count must be recounted.
	
	protected ApplicationMain app = null;	// Main app.
	private String goldAlertText  = null;	// Cached not-enough-gold text.
	private String touristNeedText = null;	// Cached need-more-visitors text.
	public int itemCount = 0;	// Number of items in the field.
	public int adjacency = 1;	// Distance between neighbouring road pieces.
	
	// Corner points of the field area.
	public int leftEdge = 0;
	public int bottomEdge = 0;
	public int leftA = 0;
	public int topA = 0;
	public int rightA = 0;
	public int topB = 0;
	public int rightB = 0;
	public int bottomB = 0;
	
	// Edge midpoints of the field area.
	public int centerX = 0;
	public int centerY = 0;
	public int centerX2 = 0;
	public int centerY2 = 0;
	
	public float incomeTotal = 0;	// Total income of the items in the field.
	public float savedIncome = 0;	// Total income when loading finished.
	public long lastVisitorTime = 0L;	// Time of the most recently started visitor.
	
	/**
	 * This guards only the data files; load and save also run under the object lock.
	 */
	private Object lock = new Object();	// Protects the field data file.
	
	/**
	 * Lookups take subsets of these sets between two probe positions, so their order comes from
	 * PlacedItem.
	 */
	private TreeSet gridItems  = new TreeSet();	// Ground tiles.
	private TreeSet floorItems = new TreeSet();	// Ground tiles and floor items.
	private TreeSet placedItems = new TreeSet();	// Other items.
	// These items are used to do subsets, and must be only accessed from inside functions.
	private PlacedItem floorLow  = PlacedItem.createEmpty();
	private PlacedItem floorHigh = PlacedItem.createEmpty();
	/**
	 * itemLow and itemHigh are positioned only inside a placedItems lock, and floorLow and
	 * floorHigh only inside a floorItems lock, because every lookup shares them.
	 */
	private PlacedItem itemLow   = PlacedItem.createEmpty();
	private PlacedItem itemHigh  = PlacedItem.createEmpty();
	
	// Version number of the saved field data.
	private int saveVersion = 0;
	
	// If present, draw notices above items.
	private LinkedList notices = new LinkedList();
	
	// Cached road pieces and links.
	private LinkedList roadPieces = new LinkedList();
	/**
	 * This list is filled and emptied for each item inside updateRoadLinks.
	 */
	private LinkedList expiredLinks = new LinkedList();	// Links scheduled for removal.
	
	private int maxRoads = 0;	// Maximum number of visitors on the roads.
	private int servedTotal = 0;	// Number of visitors on the roads.
	private int activeCount = 0;	// Cached count of active links.
	private int visitorQuota = 0;	// Maximum number of visitors.
	
	// Get the number of items in the field.
	public final int getItemCount()
	{
		return itemCount;
	}
	
	// Constructor.
	public FieldManager(ApplicationMain main)
	{
		app = main;
		// The texts are cached once, and payForVisitor fills their placeholders.
		goldAlertText = app.getResources().getString(R.string.dialog_alert_gold);
		touristNeedText = app.getResources().getString(R.string.tourist_need);
	}
	
	// Load internal data.
	// If no saved data is found, load field layout from file.
	// Returns true if the operation was successful.
	public final synchronized boolean load(ActivityMain activity)
	{
		// ready stays false on every failure path.
		ready = false;
		itemCount = 0;
		
		// Try to load internal memory data.
		int errorCount = 0;
		boolean fileMissing = false;
		String data = null;
		synchronized(lock)
		{
			try
			{
				InputStream stream = null;
				
				// Check if a file exists.
				StringBuilder sb = new StringBuilder();
				String filename = app.gameDataManager.getFieldDataKey();
				String backupName = filename + "_bak";
				File file = new File(app.getFilesDir(), filename);
				// Only a missing file starts a new park. An existing empty file falls back to the
				// backup, and if that is empty or missing too, the load succeeds without decoding
				// anything.
				if(file.exists()) fileMissing = false;
				else              fileMissing = true;
				
				if(file.exists())
				{
					if(file.length() > 0)
						stream = app.openFileInput(filename);
					else
					{
						// Try to use backup data.
						file = new File(app.getFilesDir(), backupName);
						if(file.exists() && (file.length() > 0))
							stream = app.openFileInput(backupName);
					}
					if(stream != null)
					{
						final int bufferLength = 4096;
						char[] buffer = new char[bufferLength];
						InputStreamReader input = new InputStreamReader(stream);
						int chars = 0;
						// read returns -1 only at the end of the stream. A zero count appends
						// nothing and the loop reads again.
						do
						{
							chars = input.read(buffer);
							if(chars > 0) sb.append(buffer, 0, chars);
						}
						while(chars >= 0);
						stream.close();
					}
				}
				data = sb.toString();
			}
			catch(FileNotFoundException ex) { errorCount = 1; }
			catch(IOException ex) { errorCount = 1; }
			catch(OutOfMemoryError ex) { errorCount = 1; }
		}
		
		// While loading is set, fillRenderList leaves the render list alone.
		loading = true;
		incomeTotal = 0;
		if((errorCount == 0) && (data != null))
		{
			try
			{
				if(data.length() > 0)
				{
					// Decode the internal memory data.
					JSONObject rootObject = new JSONObject(data);
					// Placed items are cleared only when there is data to decode. Floor items are
					// kept and replaced tile by tile through registerItem.
					synchronized(placedItems) { placedItems.clear(); }
					saveVersion = rootObject.optInt("version");
					JSONArray fieldItems = rootObject.optJSONArray("field_object");
					if(fieldItems != null)
					{
						// Store the field objects in the field manager.
						for(int i = 0; i < fieldItems.length(); i++)
						{
							PlacedItem item = PlacedItem.fromJson(fieldItems.optJSONObject(i), app.gameDataLoader);
							if(item != null)
							{
								registerItem(item);
								item.updateAttraction(true);
							}
						}
					}
				}
			}
			catch(JSONException ex) { errorCount = 1; }
		}
		
		// Reset player data.
		app.gameDataManager.visitedPlayerId = 0;
		app.gameDataManager.visitedPlayerLevel = 0;
		app.gameDataManager.visitThemeNumber = 0;
		app.gameDataManager.visitFlag = 0;
		app.gameDataManager.visitedPlayerPhotoUid = 0L;
		app.gameDataManager.visitedPlayerFacebookId = 0L;
		app.gameDataManager.friendBoardEnabled = 0;
		app.gameDataManager.visitedPlayerName = null;
		app.gameDataManager.visitedPlayerTag = null;
		// registerItem marks the field for saving for every decoded item. Clearing the flag here
		// keeps a plain load from writing the same data back.
		saveNeeded = false;
		app.gameDataManager.collectHarvest();
		
		if(errorCount == 0)
		{
			// If no saved data was found, create a field with the initial structures.
			if(fileMissing)
			{
				// A new park is written at the next save call. A failure here fails the whole load
				// and leaves ready false.
				if(!createInitialField(activity)) return false;
				saveNeeded = true;
			}
			
			// Save the number of items on the field.
			synchronized(placedItems) { itemCount = placedItems.size(); }
			loading = false;
			// savedIncome keeps the income as loaded, before later placements change incomeTotal.
			savedIncome = incomeTotal;
			app.gameDataManager.updateThemeTourists();
			ready = true;
			return true;
		}
		else return false;
	}
	
	// Create an initial field with the default items for the current theme.
	// Return true if successful.
	private boolean createInitialField(ActivityMain activity)
	{
		// Check parameters.
		if(activity == null) return false;
		
		// Get the theme name.
		GameDataLoader resolver = app.gameDataLoader;
		ListEntry entry = (ListEntry)resolver.themesByNumber.get(app.gameDataManager.currentThemeNumber);
		String themeName = (entry != null)? entry.name : "";
		
		// Open a stream to load the field file.
		InputStream stream = app.openRawByName("initial_field");
		
		try
		{
			// Loop through all tags and read each "InitialField" section for the current theme.
			XmlPullParser parser = app.xmlFactory.newPullParser();
			parser.setInput(stream, "utf-8");
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				// START_DOCUMENT is skipped with one next(). Every other event is handled, then
				// next() advances until END_DOCUMENT ends the loop.
				if(eventType != XmlPullParser.START_DOCUMENT)
				{
					if(eventType != XmlPullParser.END_DOCUMENT)
					{
						if(eventType == XmlPullParser.START_TAG)
						{
							if((parser.getName().equals("InitialField")) &&
								(parser.getAttributeValue(null, "theme").compareToIgnoreCase(themeName) == 0))
							{
								// Get info from this field piece.
								int tileX = ParkUtils.parseIntOrZero(parser.getAttributeValue(null, "TileX"));
								int tileY = ParkUtils.parseIntOrZero(parser.getAttributeValue(null, "TileY"));
								int objectCode = ParkUtils.parseIntOrZero(parser.getAttributeValue(null, "ObjectCode"));
								int direction = -1;
								String directionText = parser.getAttributeValue(null, "Direction");
								if(directionText != null)
								{
									directionText = directionText.toLowerCase();
									// Only the first letter counts: e is 0, s is 1, w is 2 and n
									// is 3. Any other value skips the entry.
									if(directionText.startsWith("e")) direction = 0;
									else if(directionText.startsWith("s")) direction = 1;
									else if(directionText.startsWith("w")) direction = 2;
									else if(directionText.startsWith("n")) direction = 3;
								}
								if(direction != -1)
								{
									// Get the associated game object.
									Attraction gameObject = (Attraction)app.gameDataLoader.gameObjects.get(objectCode);
									if(gameObject != null)
									{
										// Place the new item and start its construction timer.
										PlacedItem item = placeItem(gameObject, tileX, tileY, direction, true, false);
										activity.sendBuildRequest(gameObject, tileX, tileY, direction, 0);
										if(gameObject.buildTime > 0)
											item.startConstruct(0L, gameObject.buildTime);
									}
								}
							}
						}
						eventType = parser.next();
					}
				}
				else eventType = parser.next();
			}
			stream.close();
		}
		catch(Exception ex)
		{
			Log.e("ThemePark", "createInitialField. " + ex.toString());
			return false;
		}
		return true;
	}
	
	// Writes data from the field manager to system storage.
	// If parameter is true, also backup the new data file.
	public final synchronized void save(boolean backup)
	{
		// Check if the field needs saving.
		if(!saveNeeded) return;
		if(!ready) return;
		
		// The flag is cleared before the state check, so a save skipped for a non-normal game
		// state is not retried until the field changes again.
		saveNeeded = false;
		
		// Do not save if the game status is not "normal".
		if(app.gameDataManager.visitedPlayerId != 0) return;
		
		// Format field data for saving.
		saveVersion = 4;
		JSONObject rootObject = new JSONObject();
		try	// For JSON put().
		{
			rootObject.put("version", saveVersion);
			JSONArray fieldItems = new JSONArray();
			// Ground tiles and floor items go first, then other items, all in one field_object
			// array. On load, registerItem tells them apart by category.
			synchronized(floorItems)
			{
				Iterator it = floorItems.iterator();
				PlacedItem info = null;
				while(it.hasNext())
				{
					info = (PlacedItem)it.next();
					PlacedItem.toJson(info, fieldItems);
				}
			}
			synchronized(placedItems)
			{
				Iterator it = placedItems.iterator();
				PlacedItem info = null;
				while(it.hasNext())
				{
					info = (PlacedItem)it.next();
					PlacedItem.toJson(info, fieldItems);
				}
			}
			rootObject.put("field_object", fieldItems);
		}
		catch(JSONException ex) { rootObject = null; }
		
		// Convert the field data to a string.
		String data = null;
		try { data = rootObject.toString(); }
		catch(OutOfMemoryError ex) {}
		if(data == null) return;
		
		// Try to write the data to the internal memory.
		String saved = null;
		// This is the same lock load uses, so a read never overlaps a write.
		synchronized(lock)
		{
			try
			{
				// Save a copy in a temporary file.
				app.deleteFile("temp");
				FileOutputStream output = app.openFileOutput("temp", Context.MODE_PRIVATE);
				try { output.write(data.getBytes()); } finally { ParkUtils.syncAndClose(output); }
				// If the file was saved correctly, overwrite the old save.
				File file = new File(app.getFilesDir(), "temp");
				if(file.exists())
				{
					String filename = app.gameDataManager.getFieldDataKey();
					String backupName = filename + "_bak";
					File target = new File(app.getFilesDir(), filename);
					// A failed rename keeps the old save and skips the backup. In that case saved
					// stays null and nothing is logged.
					if(file.renameTo(target))
					{
						// Copy this file to a secondary name.
						if(backup) copyFile(filename, backupName);
						saved = data;
					}
				}
			}
			catch(FileNotFoundException ex) { ex.printStackTrace(); }
			catch(IOException ex) { ex.printStackTrace(); }
		}
		if(saved != null) Log.d("ThemePark", "saveToInternalMemory. length. " + saved.length());
	}
	
	// Copy local files.
	private void copyFile(String sourceName, String destinationName) throws IOException
	{
		// Source.
		FileInputStream input = new FileInputStream(new File(app.getFilesDir(), sourceName));
		// Destination.
		FileOutputStream output = new FileOutputStream(new File(app.getFilesDir(), destinationName));
		
		// Copy.
		int maxLength = 1024;
		byte[] buffer = new byte[maxLength];
		while(true)
		{
			int length = input.read(buffer, 0, maxLength);
			if(length == -1) break;
			output.write(buffer, 0, length);
		}
		
		// Clean up.
		ParkUtils.syncAndClose(output);
		input.close();
	}
	
	// Remove all items from the field.
	public final synchronized void reset()
	{
		// ready stays false until markReady is called, and save does nothing meanwhile.
		ready = false;
		
		// Clear the list of notices.
		synchronized(notices) { notices.clear(); }
		// Clear the list of ground items.
		synchronized(floorItems) { floorItems.clear(); }
		activeCount = 0;
		// Clear the list of placed items.
		synchronized(placedItems)
		{
			// Clear links for every object.
			Iterator it = placedItems.iterator();
			PlacedItem info = null;
			while(it.hasNext())
			{
				info = (PlacedItem)it.next();
				// Links are cleared before the set is emptied so no removed item keeps references
				// to the others.
				info.clearNeighbours();
			}
			// Clear the items.
			placedItems.clear();
		}
		queueDirty = true;
		needsRefresh = true;
		servedTotal = 0;
	}
	
	// Finish resetting the manager.
	public final void markReady()
	{
		ready = true;
	}
	
	// Schedule a local notification for the soonest timer that ends at least 30 minutes from now.
	public final void scheduleNotifications()
	{
		// Start 30 minutes from now.
		final long minDate = System.currentTimeMillis() + 1800000L;
		
		long soonest;
		String objectName;
		int timerType;
		synchronized(placedItems)
		{
			timerType = 0;
			soonest = Long.MAX_VALUE;
			objectName = null;
			Iterator it = placedItems.iterator();
			while(it.hasNext())
			{
				PlacedItem item = (PlacedItem)it.next();
				// Check the construction timer.
				long date = item.getConstructEnd();
				// Because the comparisons are strict, equal end times are won by the earlier item,
				// and within one item construction beats collection, which beats maintenance.
				if((date > minDate) && (date < soonest))
				{
					soonest = date;
					Attraction gameObject = item.getType();
					if(gameObject != null) objectName = gameObject.name;
					timerType = 1;
				}
				// Check the collection timer.
				date = item.getCollectEnd();
				if((date > minDate) && (date < soonest))
				{
					soonest = date;
					timerType = 2;
					Attraction gameObject = item.getType();
					if(gameObject != null) objectName = gameObject.name;
				}
				// Check the maintenance timer.
				date = item.getMaintenanceEnd();
				if((date > minDate) && (date < soonest))
				{
					soonest = date;
					timerType = 3;
					Attraction gameObject = item.getType();
					if(gameObject != null) objectName = gameObject.name;
				}
			}
		}
		
		// Get the localized template for the notification text.
		Resources resources = app.getResources();
		String template;
		if(timerType == 1) template = resources.getString(R.string.notification_construct_done);
		else if(timerType == 2) template = resources.getString(R.string.notification_collect_ready);
		else if(timerType == 3) template = resources.getString(R.string.notification_repair_done);
		else template = null;
		
		if((soonest < Long.MAX_VALUE) && (template != null) && (objectName != null))
		{
			String notificationText = template.replace("[object_name]", objectName);
			app.scheduleNotification(resources.getString(R.string.app_name), notificationText, soonest);
		}
	}
	
	// Set the field area of a theme for its expansion level.
	public final void loadTheme(int themeCode, int expandLevel)
	{
		Rect rect = new Rect();
		if(app.gameDataLoader.getExpandRect(themeCode, expandLevel, rect)) setViewport(themeCode, rect);
	}
	
	// Set the field area and regenerate the ground tiles for the given theme.
	// Also, set a flag to rebuild the rendering lists.
	public final void setViewport(int themeCode, Rect rect)
	{
		// Get the floor id for this theme.
		ListEntry entry = (ListEntry)app.gameDataLoader.themesByNumber.get(themeCode);
		// A theme missing from the list falls back to floor object 1001. If there is no such
		// object, nothing changes.
		int floorCode = (entry != null)? entry.groundTile : 1001;
		// Get the corresponding object.
		Attraction floor = (Attraction)app.gameDataLoader.gameObjects.get(floorCode);
		if(floor == null) return;
		
		// Get the edge points.
		leftEdge   = rect.left;
		bottomEdge = rect.bottom;
		leftA      = rect.left;
		topA       = rect.top;
		rightA     = rect.right;
		topB       = rect.top;
		rightB     = rect.right;
		bottomB    = rect.bottom;
		centerX  = (rect.left + rect.right) / 2;
		centerY  = (rect.bottom + rect.bottom) / 2;
		centerX2 = (rect.right + rect.right) / 2;
		centerY2 = (rect.top + rect.bottom) / 2;
		
		// Regenerate the ground tile grid.
		// Both collections must be cleared at the same time.
		synchronized(floorItems)
		{
			floorItems.clear();
			gridItems.clear();
			PlacedItem item = null;
			// Add floor tiles to the field.
			for(int i = rect.left; i < rect.right; i += 6)
			for(int j = rect.top;  j < rect.bottom; j += 6)
			{
				item = PlacedItem.create(floor, i, j);
				floorItems.add(item);
				gridItems.add(item);
			}
		}
		layoutDirty = true;
	}
	
	// Create an item and place it in the field.
	public final PlacedItem placeItem(Attraction gameObject, int x, int y, int direction, boolean built, boolean finishNow)
	{
		// Create a new item.
		PlacedItem item = PlacedItem.create(gameObject, x, y);
		item.resetDuration();
		item.setDirection(direction);
		if(built)
		{
			// Start the construction timer.
			if(finishNow || (gameObject.buildTime <= 0))
				startProductionTimer(item);
			else
			{
				int duration = gameObject.buildTime;
				// Low-power mode shortens construction to 10 seconds. These are the same units as
				// in skipWait, where minutes are multiplied by 60.
				item.startConstruct(0L, app.customOptionDisabled? 10 : duration);
			}
		}
		registerItem(item);
		
		return item;
	}
	
	// Insert an item in the layout.
	private void registerItem(PlacedItem item)
	{
		if(item == null) return;
		Attraction gameObject = item.getType();
		if(gameObject == null) return;
		
		// Floor items never add to the field: they replace the ground tile at exactly the same
		// position, so the tile grid from setViewport must exist first. With no tile there the
		// item is dropped, yet its gold still counts in incomeTotal.
		if(gameObject.category == 100100)
		{
			// Replace the existing floor item at this location.
			synchronized(floorItems)
			{
				// The subset window runs from one size below to one size plus one above, so it
				// holds the tile at (x, y). Example: an item at (12, 6) of size 6 gives bounds (6,
				// 0) and (19, 13).
				floorLow.setPosition(item.x - gameObject.tileWidth, item.y - gameObject.tileHeight);
				floorHigh.setPosition(item.x + gameObject.tileWidth + 1, item.y + gameObject.tileHeight + 1);
				PlacedItem oldItem = null;
				Iterator it = floorItems.subSet(floorLow, floorHigh).iterator();
				while(it.hasNext())
				{
					oldItem = (PlacedItem)it.next();
					if((oldItem.x == item.x) && (oldItem.y == item.y))
					{
						// The break right after remove keeps the TreeSet iterator from being used
						// again.
						floorItems.remove(oldItem);
						
						// Add the item to the field.
						floorItems.add(item);
						break;
					}
				}
			}
		}
		else
		{
			// Add the item to the field.
			synchronized(placedItems) { placedItems.add(item); }
			// Link neighbouring road pieces.
			updateRoadNeighbours(item, true);
			queueDirty = true;
			needsRefresh = true;
		}
		
		// Update totals for the status bar.
		incomeTotal += gameObject.buyingTouristPoint;
		layoutDirty = true;
		saveNeeded = true;
	}
	
	// Move an item to a new location.
	public final void moveItem(PlacedItem info, int newX, int newY, Attraction replacement)
	{
		// Remove the item from its original location.
		updateRoadNeighbours(info, false);
		synchronized(placedItems)
		{
			// Remove the item from the field.
			int visitors = info.getVisitorCount();
			servedTotal -= visitors;
			// The item must leave the TreeSet before setPosition, because the set keeps it where
			// its old position sorted. Changing the position in place would make later subsets and
			// removal miss it.
			placedItems.remove(info);
			
			// Replace this item with another, if indicated.
			info.setPosition(newX, newY);
			if(replacement != null) info.setType(replacement);
			
			// Add the item to the field.
			placedItems.add(info);
		}
		// Link neighbouring road pieces.
		updateRoadNeighbours(info, true);
		
		layoutDirty = true;
		queueDirty = true;
		needsRefresh = true;
		saveNeeded = true;
	}
	
	// Remove an item from the field.
	public final void removeItem(PlacedItem info)
	{
		// Remove the item from its original location.
		updateRoadNeighbours(info, false);
		synchronized(placedItems)
		{
			// Remove the item from the field.
			int visitors = info.getVisitorCount();
			servedTotal -= visitors;
			placedItems.remove(info);
		}
		
		layoutDirty = true;
		queueDirty = true;
		needsRefresh = true;
		saveNeeded = true;
	}
	
	// Fill a rendering list with objects in the field.
	public final void fillRenderList(ObjectHolder holder)
	{
		// The list is rebuilt only after a layout change and never mid-load. Otherwise the holder
		// keeps its previous contents.
		if((!layoutDirty) || loading) return;
		layoutDirty = false;
		PlacedItem item = null;
		Iterator it = null;
		
		// Add all ground tiles to the rendering list.
		synchronized(floorItems)
		{
			it = floorItems.iterator();
			((LinkedList)holder.value).clear();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				((LinkedList)holder.value).add(item);
			}
		}
		
		// Add other field items to the rendering list.
		synchronized(placedItems)
		{
			it = placedItems.iterator();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				((LinkedList)holder.value).add(item);
			}
		}
	}
	
	// Return true if there is a ground object of the indicated type at the given tile.
	public final boolean hasTypeAt(int classCode, int x, int y)
	{
		synchronized(floorItems)
		{
			floorLow.setPosition(x, y);
			// The window reaches 7 past (x, y) so it includes a tile at exactly that spot. Only
			// that one tile is checked.
			floorHigh.setPosition(x + 6 + 1, y + 6 + 1);
			PlacedItem item = null;
			Iterator it = floorItems.subSet(floorLow, floorHigh).iterator();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				if((item.x == x) && (item.y == y))
				{
					Attraction gameObject = item.getType();
					if(gameObject != null)
					{
						if(gameObject.code == classCode) return true;
					}
					break;
				}
			}
		}
		return false;
	}
	
	// Return true if the given rectangular area is outside the field or occupied by a field item.
	// Ignore the provided item if it isn't null.
	public final boolean isAreaBlocked(PlacedItem exclude, int minX, int minY, int maxX, int maxY)
	{
		// The area is blocked if it leaves the field.
		Rect rect = app.gameDataManager.fieldRect;
		// Maximum coordinates are inclusive, so a maxX equal to rect.right is outside.
		if((minX < rect.left) || (maxX >= rect.right)) return true;
		if((minY < rect.top)  || (maxY >= rect.bottom)) return true;
		
		// Check if any item intersects with the given rect.
		boolean blocked = false;
		PlacedItem item = null;
		synchronized(placedItems)
		{
			// Only items whose position falls between (minX - 6, minY - 6) and (minX + 7, minY +
			// 7), in PlacedItem order, are tested.
			itemLow.setPosition(minX - 6, minY - 6);
			itemHigh.setPosition(minX + 6 + 1, minY + 6 + 1);
			Iterator it = placedItems.subSet(itemLow, itemHigh).iterator();
			while(it.hasNext())
			{
				// Ignore this item.
				item = (PlacedItem)it.next();
				if(exclude != null) { if(exclude == item) continue; }
				// Check if this item intersects the test area.
				if((maxX < item.x) || (item.x + item.getWidth()  <= minX)) continue;
				if((maxY < item.y) || (item.y + item.getHeight() <= minY)) continue;
				blocked = true;
				break;
			}
		}
		return blocked;
	}
	
	// Return the item at the exact grid location, or null if there is no such object.
	public final PlacedItem findItemAt(int x, int y)
	{
		synchronized(placedItems)
		{
			itemLow.setPosition(x, y);
			itemHigh.setPosition(x + 6 + 1, y + 6 + 1);
			PlacedItem item;
			Iterator it = placedItems.subSet(itemLow, itemHigh).iterator();
			while(it.hasNext())
			{
				// Return the first match.
				item = (PlacedItem)it.next();
				if((item.x == x) && (item.y == y)) return item;
			}
			return null;
		}
	}
	
	// Return the item that covers the given grid location, or null if there is no such object.
	public final PlacedItem findItemContaining(int x, int y)
	{
		synchronized(placedItems)
		{
			// This uses the same window as isAreaBlocked, and a match covers item.x up to item.x +
			// width exclusive.
			itemLow.setPosition(x - 6, y - 6);
			itemHigh.setPosition(x + 6 + 1, y + 6 + 1);
			PlacedItem item;
			Iterator it = placedItems.subSet(itemLow, itemHigh).iterator();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				if((item.x <= x) && (x < item.x + item.getWidth()) &&
					(item.y <= y) && (y < item.y + item.getHeight()))
				{
					return item;
				}
			}
			return null;
		}
	}
	
	// Return the first item of the given class code, or null if not found.
	public final PlacedItem findItemByType(int classCode)
	{
		synchronized(placedItems)
		{
			PlacedItem item = null;
			Iterator it = placedItems.iterator();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				if(item.getType().code == classCode) return item;
			}
		}
		return null;
	}
	
	// Return the balloon of a visitor near the indicated tile that contains the given point.
	public final RoadLink findBalloonAt(int x, int y, float minX, float minY, float tileSize)
	{
		PlacedItem item = null;
		synchronized(placedItems)
		{
			itemLow.setPosition(x - 4, y - 4);
			itemHigh.setPosition(x + 4 + 1, y + 4 + 1);
			Iterator it = placedItems.subSet(itemLow, itemHigh).iterator();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				ObjectList links = item.getQueueState();
				if((links != null) && (links.getCount() > 0))
				{
					// Look for a link with the correct balloon position.
					synchronized(links.getLock())
					{
						for(Object o = links.firstItem(); o != null; o = links.nextItem())
						{
							if(!(o instanceof RoadLink)) continue;
							RoadLink link = (RoadLink)o;
							// Frozen links, links not yet started (nextTick 0) and links with a
							// positive timeOffset have no balloon to hit.
							if(link.lastUpdate > 0L) continue;
							if(link.nextTick == 0L) continue;
							if(link.timeOffset > 0L) continue;
							// The hit box spans tileSize on each side of balloonX, and from
							// tileSize above balloonY down to balloonBottom.
							if((link.smileX - tileSize <= minX) && (minX <= link.smileX + tileSize) &&
								(link.smileY - tileSize <= minY) && (minY <= link.spriteY)) return link;
						}
					}
				}
			}
			return null;
		}
	}
	
	// Trigger an update of every item of the given type.
	public final void refreshItemsOfType(Attraction gameObject)
	{
		PlacedItem item = null;
		synchronized(placedItems)
		{
			Iterator it = placedItems.iterator();
			while(it.hasNext())
			{
				item = (PlacedItem)it.next();
				if(item.getType() == gameObject) item.updateAttraction(true);
			}
		}
	}
	
	// Link or unlink a road piece with the neighbouring road pieces.
	private void updateRoadNeighbours(PlacedItem info, boolean reserve)
	{
		// Get type info.
		Attraction gameObject = info.getType();
		if(gameObject == null) return;
		
		// Only road pieces are linked.
		if(gameObject.category != 100500) return;
		// When unlinking, this piece drops all its own links here. The loop below clears only the
		// neighbours' side.
		if(!reserve) info.clearNeighbours();
		
		synchronized(placedItems)
		{
			itemLow.setPosition(info.x - adjacency, info.y - adjacency);
			itemHigh.setPosition(info.x + adjacency + 1, info.y + adjacency + 1);
			PlacedItem roadItem = null;
			Attraction roadType = null;
			Iterator it = placedItems.subSet(itemLow, itemHigh).iterator();
			while(it.hasNext())
			{
				roadItem = (PlacedItem)it.next();
				roadType = roadItem.getType();
				if(roadType == null) continue;
				if(roadType.category != 100500) continue;
				
				// Directions follow the initial field file: 0 is east (+x), 1 south (+y), 2 west,
				// 3 north. A piece to the west links its side 0 to this one, and this one links
				// side 2 back; opposite sides always differ by 2.
				if((roadItem.x + adjacency == info.x) && (roadItem.y == info.y))
				{
					if(!reserve) roadItem.setNeighbour(null, 0);
					else
					{
						roadItem.setNeighbour(info, 0);
						info.setNeighbour(roadItem, 2);
					}
				}
				else if((roadItem.x == info.x) && (roadItem.y + adjacency == info.y))
				{
					if(!reserve) roadItem.setNeighbour(null, 1);
					else
					{
						roadItem.setNeighbour(info, 1);
						info.setNeighbour(roadItem, 3);
					}
				}
				else if((roadItem.x - adjacency == info.x) && (roadItem.y == info.y))
				{
					if(!reserve) roadItem.setNeighbour(null, 2);
					else
					{
						roadItem.setNeighbour(info, 2);
						info.setNeighbour(roadItem, 0);
					}
				}
				else if((roadItem.x == info.x) && (roadItem.y - adjacency == info.y))
				{
					if(!reserve) roadItem.setNeighbour(null, 3);
					else
					{
						roadItem.setNeighbour(info, 3);
						info.setNeighbour(roadItem, 1);
					}
				}
			}
		}
	}
	
	// Return an item in the field that has a notice containing the given point.
	// If multiple notices overlap, return the one closest to the center.
	public final PlacedItem findNoticeAt(float x, float y)
	{
		float minD = 9.999999E06F;
		PlacedItem closest = null;
		float noticeMidX = 0;
		float noticeMidY = 0;
		float d = 0;
		
		synchronized(notices)
		{
			Iterator it = notices.iterator();
			while(it.hasNext())
			{
				FieldNotice notice = (FieldNotice)it.next();
				if(notice.data != null) continue;	// Skip timed notices.
				if(notice.hitLeft > x) continue;
				if(x > notice.hitRight) continue;
				if(notice.hitTop > y) continue;
				if(y > notice.hitBottom) continue;
				// Check the distance to the center.
				noticeMidX = 0.5f * (notice.hitLeft + notice.hitRight);
				noticeMidY = 0.5f * (notice.hitTop + notice.hitBottom);
				// Distances are compared squared, so no square root is needed.
				d = (noticeMidX - x) * (noticeMidX - x) + (noticeMidY - y) * (noticeMidY - y);
				if(d < minD)
				{
					minD = d;
					closest = notice.item;
				}
			}
		}
		return closest;
	}
	
	// Return the list of notices.
	public final LinkedList getNotices() { return notices; }
	
	// Add an item to the list of notices.
	// If a notice was already present for this object, replace it.
	// Locations must be centered on the item.
	public final void addNotice(PlacedItem info, int buttonSlot, float left, float top, Sprite sprite)
	{
		// Convert the notice position from midpoint to top-left.
		left = left - 0.5f * sprite.getWidth();
		top = top - 0.5f * sprite.getHeight();
		float width = sprite.getWidth();
		float height = sprite.getHeight();
		FieldNotice notice = new FieldNotice(this);
		notice.left = left;
		notice.top = top;
		notice.width = width;
		notice.height = height;
		// Use wider bounds for hit testing.
		notice.hitLeft = left - 0.2f * width;
		notice.hitTop = top - 0.2f * height;
		notice.hitRight = left + 1.2f * width;
		notice.hitBottom = top + 1.2f * height;
		notice.item = info;
		synchronized(notices)
		{
			// Remove any previous notice for this item.
			Iterator it = notices.iterator();
			FieldNotice oldNotice = null;
			while(it.hasNext())
			{
				oldNotice = (FieldNotice)it.next();
				// Only the first notice for the item is removed, and the break right after remove
				// keeps the iterator from being used again.
				if(oldNotice.item == info)
				{
					notices.remove(oldNotice);
					break;
				}
			}
			
			// Add the item to the list.
			if(!info.flagged)
			{
				notices.add(notice);
				info.setVisitorCount(buttonSlot);
			}
		}
	}
	
	// Add an item to the list of notices, for a timed task.
	public final void addNoticeWithTime(PlacedItem info, float left, float top, Sprite sprite, Bundle data)
	{
		// Do not show this item if it doesn't exist.
		if(info.getType() == null) return;
		
		// Add the current time to the bundle.
		data.putLong("time_display", System.currentTimeMillis());
		
		// Convert the notice position from midpoint to top-left.
		left = left - 0.5f * sprite.getWidth();
		top = top - 0.5f * sprite.getHeight();
		float width = sprite.getWidth();
		float height = sprite.getHeight();
		FieldNotice notice = new FieldNotice(this);
		notice.left = left;
		notice.top = top;
		notice.width = width;
		notice.height = height;
		notice.item = info;
		notice.data = data;
		// Add the item to the list.
		synchronized(notices)
		{
			if(!info.flagged)
			{
				notices.add(notice);
				info.setVisitorCount(1);
			}
		}
	}
	
	// Remove the notice for an item at the given location, if it exists.
	public final void removeNoticeAt(int x, int y)
	{
		synchronized(notices)
		{
			FieldNotice notice = null;
			Iterator it = notices.iterator();
			while(it.hasNext())
			{
				notice = (FieldNotice)it.next();
				// Notices are matched by their item's current position. Returning right after
				// remove keeps the iterator from being used again.
				if((notice.item.x == x) && (notice.item.y == y))
				{
					notice.item.setVisitorCount(0);
					notices.remove(notice);
					return;
				}
			}
		}
	}
	
	// Remove notices of items whose queue state no longer needs them.
	public final void removeDoneNotices()
	{
		synchronized(notices)
		{
			int i = 0;
			while(i < notices.size())
			{
				FieldNotice notice = (FieldNotice)notices.get(i);
				int queueState = notice.item.getVisitorCount();
				if((queueState == 11) ||
					(queueState == 12) ||
					(queueState == 13))
				{
					notice.item.setVisitorCount(0);
					// i is not advanced after a removal, because the next notice has shifted into
					// index i.
					notices.remove(i);
				}
				else i++;
			}
		}
	}
	
	// Show the rewards of an item.
	public final void harvest(PlacedItem info, float x, float y)
	{
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			long currentTime = System.currentTimeMillis();
			int effectCount = 0;
			int rewardXp = gameObject.priceGold;
			if(rewardXp > 0)
			{
				app.floatingLabels.addRewardLabel(currentTime, x, y, rewardXp, FloatingLabels.typeGoldB, effectCount);
				// effectCount stacks labels at one point, with each shown label taking the next
				// slot.
				effectCount = 1;
			}
			rewardXp = gameObject.buyingXp;
			if(rewardXp > 0)
			{
				app.floatingLabels.addRewardLabel(currentTime, x, y, rewardXp, FloatingLabels.typeXp, effectCount);
				effectCount++;
			}
			// gold is truncated toward zero, so values below 1 show no label.
			int rewardCoins = (int)gameObject.buyingTouristPoint;
			if(rewardCoins > 0)
				app.floatingLabels.addRewardLabel(currentTime, x, y, rewardCoins, FloatingLabels.typeGoldC, effectCount);
		}
		// Remove notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Start the production timer.
	public final void collectReward(PlacedItem info)
	{
		// Erase the previous end time.
		info.clearConstructEnd();
		// Start a new production timer.
		startProductionTimer(info);
		// Remove notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Start the maintenance timer and pay for it.
	public final void skipWait(PlacedItem info)
	{
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			// Minutes are turned into seconds, and low-power mode uses 10 seconds instead.
			int durationSeconds = gameObject.durableFixTime * 60;
			info.startMaintenance(0L, app.customOptionDisabled? 10 : durationSeconds);
			int buildCost = gameObject.durableFixCost;
			app.gameDataManager.addGold(buildCost * -1);
		}
		// Remove notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Collect player production.
	public final void collectProduction(PlacedItem info, float x, float y)
	{
		// Exit if the collection timer hasn't finished yet.
		long currentTime = System.currentTimeMillis();
		// An unfinished timer returns early, leaving both the notice and the save flag untouched.
		if(info.getCollectEnd() >= currentTime) return;
		
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			// Get the production state.
			ItemPart production = info.getOperatingSlot();
			if(production == null) production = info.getOnlySlot();
			int goldAmount = 0;
			if(production != null)
			{
				goldAmount = production.incomeTourist;
				if(goldAmount > 0)
				{
					// Limit the amount to the visitor capacity.
					int visitorLimit = app.gameDataManager.getMaxTourists();
					if(app.gameDataManager.touristActive >= visitorLimit)
					{
						app.gameDataManager.statTouristFullCount++;
						app.gameDataManager.markProfileDirty();
						production = null;
					}
					else if(app.gameDataManager.touristActive + goldAmount > visitorLimit)
					{
						goldAmount = visitorLimit - app.gameDataManager.touristActive;
						app.gameDataManager.statTouristFullCount++;
						app.gameDataManager.markProfileDirty();
					}
				}
			}
			
			if(production != null)
			{
				// For reusable items, reduce the construction timer.
				if(gameObject.durableZeroTime > 0)
					info.reduceDuration(production.operatingTime);
				int goldAmount2 = production.incomeGold;
				int xpAmount = production.incomeXp;
				
				// Stop the collect timer.
				info.clearCollectEnd();
				info.clearCollectStealEnd();
				info.setSlotNumber(0);
				
				// Start a new production timer.
				if(gameObject.category == 100400)
					startProductionTimer(info);
				
				// Add resources to the player's balance.
				app.gameDataManager.addGold(goldAmount2);
				app.gameDataManager.addTourists(goldAmount);
				app.gameDataManager.addExperience(xpAmount);
				
				// Animate the objects being added.
				int effectCount = 0;
				if(goldAmount2 > 0)
				{
					app.floatingLabels.addRewardLabel(currentTime, x, y, goldAmount2, FloatingLabels.typeGoldA, effectCount);
					effectCount = 1;
				}
				if(goldAmount > 0)
				{
					app.floatingLabels.addRewardLabel(currentTime, x, y, goldAmount, FloatingLabels.typeGoldC, effectCount);
					effectCount++;
				}
				if(xpAmount > 0)
					app.floatingLabels.addRewardLabel(currentTime, x, y, xpAmount, FloatingLabels.typeXp, effectCount);
			}
		}
		
		// Remove notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Stop the repair timer at an item, whether or not it is finished.
	public final void finishMaintenance(PlacedItem info)
	{
		info.clearMaintenanceEnd();
		info.clearCollectStealEnd();
		startProductionTimer(info);
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Pay for a production level of an item and start its timers.
	// Return a string indicating an error, or null.
	public final String payForVisitor(PlacedItem info, int itemLevel, int goldRequired, float x, float y)
	{
		long currentTime = System.currentTimeMillis();
		
		String alertText = null;
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			ItemPart production = null;
			// Use the given level, if available.
			if((gameObject.operatingSlots != null) && (itemLevel >= 0) && (itemLevel < gameObject.operatingSlots.size())
				) production = (ItemPart)gameObject.operatingSlots.get(itemLevel);
			int tokenCost = 0;
			if(production != null)
			{
				// tokenCost is the number of visitors still missing. Example: 30 needed with 25
				// used puts 5 in the alert.
				tokenCost = production.costTourist - app.gameDataManager.touristActive;
				if(tokenCost > 0)
				{
					// Exit if the player doesn't have enough visitors.
					alertText = touristNeedText.replace("[number]", "" + tokenCost);
					app.gameDataManager.statTouristNeedCount++;
					app.gameDataManager.markProfileDirty();
					production = null;
				}
				// Check that player has enough coins.
				if(!app.gameDataManager.hasEnoughGold(goldRequired))
				{
					alertText = goldAlertText;
					production = null;
				}
			}
			
			// Start the timer.
			if(production != null)
			{
				int collectLength = production.operatingTime;
				int stealLength = production.stealTime * 60;
				// Apply a quicker timer.
				if(app.customOptionDisabled)
				{
					collectLength = 10;
					if(stealLength > 0) stealLength = 10;
				}
				// The slot number is the level plus one, so 0 means no level; collectProduction
				// resets it to 0.
				info.setSlotNumber(itemLevel + 1);
				info.startCollect(0L, collectLength);
				// The steal timer ends stealLength after the collect timer. Example: duration 600
				// and 5 minutes give 600 s and 900 s, while low-power mode gives 10 s and 20 s.
				if(stealLength > 0) info.startCollectSteal(0L, stealLength + collectLength);
				info.updateAttraction(false);
				// Spend gold and tokens.
				app.gameDataManager.addGold(goldRequired * -1);
				app.gameDataManager.addTourists(production.costTourist * -1);
				
				// Raise the labels for the gold and tokens spent.
				int effectCount = 0;
				if(goldRequired > 0)
				{
					app.floatingLabels.addRewardLabel(currentTime, x, y, goldRequired, FloatingLabels.typeGoldB, effectCount);
					effectCount = 1;
				}
				if(production.costTourist > 0)
				{
					app.floatingLabels.addRewardLabel(currentTime, x, y, production.costTourist, FloatingLabels.typeGoldD, effectCount);
				}
				app.playSound(R.raw.sound_edit_sell);
			}
		}
		
		// Remove notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
		return alertText;
	}
	
	// Finish an item exchange.
	public final void completeExchange(PlacedItem info)
	{
		info.clearCollectEnd();
		info.resetDuration();
		// Remove notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Set the helping player of an item.
	public final void setHelpPlayer(PlacedItem info, int slotIndex, String nickname, long playerId, long photoId)
	{
		info.setHelpPlayer(slotIndex, nickname, playerId, photoId);
		if(info.getVisitorCount() != 1)
			removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Add the visitors of a road piece.
	// Returns true if the action is successful.
	public final boolean payAndBuildRoad(PlacedItem info, float x, float y)
	{
		// Get type info.
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			long currentTime = System.currentTimeMillis();
			int tokenCost = gameObject.bonusFriendHelpTourist;
			// Check if this would exceed the visitor limit.
			if(app.gameDataManager.touristActive + tokenCost > app.gameDataManager.getMaxTourists())
			{
				removeNoticeAt(info.x, info.y);
				return false;
			}
			app.gameDataManager.addTourists(tokenCost);
			if(tokenCost > 0)
				app.floatingLabels.addRewardLabel(currentTime, x, y, tokenCost, FloatingLabels.typeGoldC, 0);
		}
		
		// Remove the notice.
		removeNoticeAt(info.x, info.y);
		return true;
	}
	
	// Reset the helping player and collect the item's reward.
	public final void collectAndSpend(final PlacedItem info, float x, float y)
	{
		// Reset helping friend.
		info.setHelpPlayer(0, null, 0L, 0L);
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			long currentTime = System.currentTimeMillis();
			int rewardCoins = gameObject.bonusFriendHelpGold;
			int rewardXp = gameObject.bonusFriendHelpXp;
			// Add coins to the player's balance.
			app.gameDataManager.addGold(rewardCoins);
			// Add xp to the player's balance.
			app.gameDataManager.addExperience(rewardXp);
			// Give a visual indicator for the coins and xp collected.
			int effectCount;
			if(rewardCoins > 0)
			{
				app.floatingLabels.addRewardLabel(currentTime, x, y, rewardCoins, FloatingLabels.typeGoldA, 0);
				effectCount = 1;
			}
			else effectCount = 0;
			if(rewardXp > 0)
				app.floatingLabels.addRewardLabel(currentTime, x, y, rewardXp, FloatingLabels.typeXp, effectCount);
			app.playSound(R.raw.sound_edit_sell);
		}
		
		// Remove the notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Use cash to finish the current timers.
	public final void instantFinish(PlacedItem info, int goldRequired, ActivityMain activity)
	{
		// Finish construction timer.
		if(info.getConstructEnd() > 0L) info.startConstruct(0L, 0);
		// Finish collection timer.
		if(info.getCollectEnd() > 0L) info.startCollect(0L, 0);
		// Finish repair timer.
		if(info.getMaintenanceEnd() > 0L) info.startMaintenance(0L, 0);
		
		// Spend cash.
		int goldOld = app.gameDataManager.getCash();
		app.gameDataManager.addCash(goldRequired * -1);
		app.gameDataManager.saveProfile();
		// Report the old and new cash amounts.
		if(activity != null)
		{
			Attraction gameObject = info.getType();
			if(gameObject != null)
			{
				activity.addRequestParam("req", (Object)"instant_finish");
				activity.addRequestParam("obj_code", Integer.valueOf(gameObject.code));
				activity.addRequestParam("cash_old", Integer.valueOf(goldOld));
				activity.addRequestParam("cash_new", Integer.valueOf(app.gameDataManager.getCash()));
				activity.sendPendingRequests(true);
			}
		}
		// Remove the notice.
		removeNoticeAt(info.x, info.y);
		saveNeeded = true;
	}
	
	// Start the production timer for the current item.
	private void startProductionTimer(PlacedItem info)
	{
		Attraction gameObject = info.getType();
		if(gameObject != null)
		{
			// The collect timer defaults to 10 seconds, which low-power mode keeps. Items outside
			// category 100400, or without a single part, start nothing.
			int collectLength = 10;
			int stealLength = 0;
			// Start a timer for collect-only production.
			if(gameObject.category == 100400)
			{
				ItemPart production = info.getOnlySlot();
				if(production != null)
				{
					stealLength = production.stealTime * 60;
					// Apply a quicker timer.
					if(app.customOptionDisabled)
					{
						if(stealLength > 0) stealLength = 10;
					}
					else collectLength = production.operatingTime;
					// Start a new production timer.
					info.startCollect(0L, collectLength);
					// The steal timer ends stealLength after the collect timer.
					if(stealLength > 0) info.startCollectSteal(0L, collectLength + stealLength);
					info.updateAttraction(false);
				}
			}
		}
	}
	
	// Calculate the number of visitors in the field.
	public final void recountServed()
	{
		int servedCount = 0;
		synchronized(placedItems)
		{
			Iterator it = placedItems.iterator();
			PlacedItem info = null;
			while(it.hasNext())
			{
				info = (PlacedItem)it.next();
				// This rebuilds servedTotal from scratch, replacing the running count kept by
				// spawning, moving and removal.
				servedCount = info.getServedCount() + servedCount;
			}
			servedTotal = servedCount;
		}
	}
	
	// Add a visitor to a random road piece.
	public final void spawnRoadLink()
	{
		// The road list is rebuilt lazily, here and in updateRoadLinks, after any change to placed
		// items.
		if(queueDirty)
		{
			queueDirty = false;
			rebuildRoadList();
		}
		
		// Check if there can be more visitors.
		int roadCount = roadPieces.size();
		// The cast truncates, so 7 roads at 1.5 visitors each allow 10.
		maxRoads = (int)(roadCount * app.gameDataLoader.touristSettings.progress);
		if(servedTotal >= maxRoads) return;
		
		// Pick a random road.
		PlacedItem itemA = null;
		synchronized(roadPieces)
		{
			if(roadPieces.size() > 0)
			{
				int index = app.random.nextInt(roadPieces.size());
				itemA = (PlacedItem)roadPieces.get(index);
			}
		}
		if(itemA == null) return;
		Attraction typeA = itemA.getType();
		if(typeA == null) return;
		// Exit if this item has no room for visitors.
		int sizeX = typeA.tileWidth;
		int sizeY = typeA.tileHeight;
		if((sizeX <= 0) || (sizeY <= 0)) return;
		// Pick a random direction that has a neighbouring road.
		boolean linkReady = false;
		// A direction without a neighbour ends this call, and no other direction is tried.
		int linkIndex = app.random.nextInt(4);
		if(linkIndex == 0) linkReady = (itemA.getNeighbour(0) != null);
		else if(linkIndex == 1) linkReady = (itemA.getNeighbour(1) != null);
		else if(linkIndex == 2) linkReady = (itemA.getNeighbour(2) != null);
		else if(linkIndex == 3) linkReady = (itemA.getNeighbour(3) != null);
		if(!linkReady) return;
		// Find the road that receives the visitor.
		PlacedItem itemB = itemA;
		if((linkIndex == 0) || (linkIndex == 1))
			itemB = itemA.getNeighbour(linkIndex);
		if(itemB == null) return;
		// Create a visitor.
		int touristCode = app.gameDataLoader.getCharacterCount();
		Attraction typeTourist = (Attraction)app.gameDataLoader.gameObjects.get(touristCode);
		if(typeTourist == null) return;
		RoadLink link = RoadLink.create(typeTourist);
		if(link == null) return;
		link.rotation = linkIndex;
		// The visitor enters on the edge it comes from. Heading east it starts at column 0,
		// heading west at the last column, heading south at row 0 and heading north at the last
		// row, each at a random slot along the edge.
		if(link.rotation == 0)
		{
			link.leftIndex = 0;
			link.rightIndex = app.random.nextInt(sizeY);
		}
		else if(link.rotation == 1)
		{
			link.leftIndex = app.random.nextInt(sizeX);
			link.rightIndex = 0;
		}
		else if(link.rotation == 2)
		{
			link.leftIndex = sizeX - 1;
			link.rightIndex = app.random.nextInt(sizeY);
		}
		else if(link.rotation == 3)
		{
			link.leftIndex = app.random.nextInt(sizeX);
			link.rightIndex = sizeY - 1;
		}
		
		link.endTime = typeTourist.randomDelay;
		addLinkTo(link, itemB);
		
		countDirty = true;
	}
	
	// Rebuild the road list.
	private void rebuildRoadList()
	{
		// The lock order is placedItems, then roadPieces. Any code that holds both must take them
		// in this order.
		synchronized(placedItems)
		{
			synchronized(roadPieces)
			{
				roadPieces.clear();
				PlacedItem info = null;
				Attraction gameObject = null;
				Iterator it = placedItems.iterator();
				while(it.hasNext())
				{
					info = (PlacedItem)it.next();
					gameObject = info.getType();
					if(gameObject == null) continue;
					if(gameObject.category == 100500)
						roadPieces.add(info);
				}
			}
		}
	}
	
	// Move the visitors walking in the field.
	public final void updateRoadLinks(long currentTime)
	{
		if(queueDirty)
		{
			queueDirty = false;
			rebuildRoadList();
		}
		
		synchronized(placedItems)
		{
			PlacedItem info = null;
			Iterator it = placedItems.iterator();
			while(it.hasNext())
			{
				info = (PlacedItem)it.next();
				
				// Skip items without visitors.
				ObjectList links = info.getQueueState();
				if((links == null) || (links.getCount() <= 0)) continue;
				
				synchronized(links.getLock())
				{
					for(Object o = links.firstItem(); o != null; o = links.nextItem())
					{
						if(!(o instanceof RoadLink)) continue;
						RoadLink link = (RoadLink)o;
						if(link.startTime == 0L) link.startTime = currentTime;
						// Wait two seconds after a link was frozen.
						if(link.lastUpdate > 0L)
						{
							if(currentTime < link.lastUpdate + 2000L) continue;
							link.startTime = 0L;
						}
						
						long currentOffset = 0L;
						long endTime = link.endTime;
						if(link.startTime < currentTime) currentOffset = currentTime - link.startTime;
						// Skip ahead if the last step was too long ago.
						if(currentOffset > 2L * endTime)
						{
							link.startTime = currentTime - endTime;
							currentOffset = endTime;
						}
						// Stop if the current step hasn't finished yet.
						if(currentOffset < endTime) continue;
						// Advancing by one step length, not to now, keeps the walking cadence
						// steady when calls are late by less than two steps.
						link.startTime += endTime;
						
						// A link is removed from this item unless it stays on it.
						boolean removeLink = true;
						Attraction gameObject = info.getType();
						if(gameObject != null)
						{
							// Road slots and entrances are linked lazily, on the first step taken
							// on an item.
							if(!info.reservationsDirty) linkNeighbours(info);
							int rotation = link.rotation;
							boolean hasEntrance = (gameObject.doorOutX != -1) && (gameObject.doorOutY != -1);
							// A leftIndex and rightIndex of -1 mean the visitor is inside an
							// attraction; see resetLink. Only items whose roadLinkX and roadLinkY
							// are both set have an entrance.
							if(hasEntrance && (link.leftIndex == -1) && (link.rightIndex == -1))
							{
								// The visitor leaves the attraction through its entrance.
								link.lastUpdate = 0L;
								int connectX = info.getSideIndex(false, true, true,  false);
								int connectY = info.getSideIndex(false, true, false, true);
								int reservation = info.getReservedDirection(connectX, connectY);
								// Reservations 0 and 1 hand the visitor to the neighbouring road,
								// with slot indices rebased to that road's origin. Reservations 2
								// and 3 keep it on this item at the entrance slot.
								boolean lookRight = ((reservation == 0) || (reservation == 1));
								boolean lookLeft  = ((reservation == 2) || (reservation == 3));
								if(lookRight)
								{
									PlacedItem rightItem = info.findReservation(connectX, connectY, reservation);
									if(rightItem != null)
									{
										int neighbourX = ParkUtils.addressTransform(info.x + connectX, reservation);
										int neighbourY = ParkUtils.addressTransformY(info.y + connectY, reservation);
										link.rotation = reservation;
										link.leftIndex = neighbourX - rightItem.x;
										link.rightIndex = neighbourY - rightItem.y;
										addLinkTo(link, rightItem);
									}
								}
								else if(lookLeft)
								{
									link.rotation = reservation;
									link.leftIndex = connectX;
									link.rightIndex = connectY;
									removeLink = false;
								}
							}
							else if(hasEntrance && ((rotation == 0) || (rotation == 1)))
							{
								// The visitor enters the attraction.
								if(link.lastUpdate == 0L) resetLink(link);
								removeLink = false;
							}
							else
							{
								int direction = getLinkDirection(info, link);
								if(direction != -1)
								{
									// Find the slot the visitor is standing on.
									boolean slotHasMoved = false;
									int mainSlotX = link.leftIndex;
									int mainSlotY = link.rightIndex;
									PlacedItem mainItem;
									// Heading west or north, slot 0 is the edge shared with the
									// previous item. The slot is looked up on that item and
									// translated into its coordinates, and slotHasMoved means the
									// link must be added again rather than kept.
									if(rotation == 2)
									{
										if(link.leftIndex == 0)
										{
											mainItem = info.findReservation(mainSlotX, mainSlotY, rotation);
											if(mainItem != null)
											{
												Attraction slotAttraction = mainItem.getType();
												if(slotAttraction != null)
												{
													mainSlotX = slotAttraction.tileWidth - 1;
													mainSlotY = mainSlotY + info.y - mainItem.y;
												}
											}
											slotHasMoved = true;
										}
										else
										{
											mainSlotX--;
											mainItem = info;
										}
									}
									else mainItem = info;
									if(rotation == 3)
									{
										if(link.rightIndex == 0)
										{
											mainItem = info.findReservation(mainSlotX, mainSlotY, rotation);
											if((mainItem != null) && (mainItem.getType() != null))
											{
												mainSlotX = info.x + mainSlotX - mainItem.x;
												mainSlotY = mainItem.getType().tileHeight - 1;
											}
											slotHasMoved = true;
										}
										else mainSlotY--;
									}
									if(mainItem != null)
									{
										Attraction foundType = mainItem.getType();
										// If the slot ahead belongs to an item with an entrance,
										// the visitor is frozen and handed to it. A link that is
										// already frozen is left alone.
										if((foundType != null) && (foundType.doorOutX != -1) && (foundType.doorOutY != -1))
										{
											// Enter the attraction.
											if(link.lastUpdate == 0L)
											{
												resetLink(link);
												addLinkTo(link, mainItem);
											}
										}
										else
										{
											if(!mainItem.reservationsDirty) linkNeighbours(mainItem);
											if(direction == 0)
											{
												// At the last column the visitor crosses to the item
												// found by reservation, starting at its column 0
												// with the row rebased to that item.
												if(link.leftIndex == gameObject.tileWidth - 1)
												{
													PlacedItem newSlot = mainItem.findReservation(mainSlotX, mainSlotY, direction);
													if(newSlot != null)
													{
														link.rotation = direction;
														link.leftIndex = 0;
														link.rightIndex = mainSlotY;
														link.rightIndex = mainItem.y + mainSlotY - newSlot.y;
														addLinkTo(link, newSlot);
													}
												}
												else
												{
													link.rotation = direction;
													link.leftIndex++;
													link.rightIndex = mainSlotY;
													if(!slotHasMoved) removeLink = false;
													else addLinkTo(link, mainItem);
												}
											}
											else if(direction == 1)
											{
												if(link.rightIndex == gameObject.tileHeight - 1)
												{
													PlacedItem newSlot = mainItem.findReservation(mainSlotX, mainSlotY, direction);
													if(newSlot != null)
													{
														link.rotation = direction;
														link.leftIndex = mainSlotX;
														link.leftIndex = mainItem.x + mainSlotX - newSlot.x;
														link.rightIndex = 0;
														addLinkTo(link, newSlot);
													}
												}
												else
												{
													link.rotation = direction;
													link.leftIndex = mainSlotX;
													link.rightIndex++;
													if(!slotHasMoved) removeLink = false;
													else addLinkTo(link, mainItem);
												}
											}
											else if(direction == 2)
											{
												if(link.leftIndex == 0)
												{
													// Keep the current item if the visitor already walks this way.
													PlacedItem newSlot = mainItem;
													if(rotation != direction)
														newSlot = mainItem.findReservation(mainSlotX, mainSlotY, direction);
													if(newSlot != null)
													{
														link.rotation = direction;
														link.rightIndex = mainSlotY;
														if(rotation == 2)
														{
															Attraction newType = newSlot.getType();
															if(newType != null) link.leftIndex = newType.tileWidth - 1;
															addLinkTo(link, newSlot);
														}
														else
														{
															link.leftIndex = mainSlotX;
															if(!slotHasMoved) removeLink = false;
															else addLinkTo(link, mainItem);
														}
													}
												}
												else
												{
													link.rotation = direction;
													link.leftIndex = mainSlotX;
													link.rightIndex = mainSlotY;
													if(!slotHasMoved) removeLink = false;
													else addLinkTo(link, mainItem);
												}
											}
											else if(direction == 3)
											{
												if(link.rightIndex == 0)
												{
													// Keep the current item if the visitor already walks this way.
													PlacedItem newSlot = mainItem;
													if(rotation != direction)
														newSlot = mainItem.findReservation(mainSlotX, mainSlotY, direction);
													if(newSlot != null)
													{
														link.rotation = direction;
														link.leftIndex = mainSlotX;
														if(rotation == 3)
														{
															Attraction newType = newSlot.getType();
															if(newType != null) link.rightIndex = newType.tileHeight - 1;
															addLinkTo(link, newSlot);
														}
														else
														{
															link.rightIndex = mainSlotY;
															if(!slotHasMoved) removeLink = false;
															else addLinkTo(link, mainItem);
														}
													}
												}
												else
												{
													link.rotation = direction;
													link.leftIndex = mainSlotX;
													link.rightIndex = mainSlotY;
													if(!slotHasMoved) removeLink = false;
													else addLinkTo(link, mainItem);
												}
											}
										}
									}
								}
							}
						}
						
						// Delay the removal since the list is still being iterated.
						if(removeLink) expiredLinks.add(link);
					}
				}
				
				// Remove links that left this item.
				if(expiredLinks.size() > 0)
				{
					// Each removal lowers servedTotal. A link handed to another item was counted
					// again by addLinkTo when that item accepted it, so a move leaves the total
					// unchanged.
					for(RoadLink link : (LinkedList<RoadLink>)expiredLinks)
					{
						info.removeVisitor(link);
						servedTotal--;
					}
					// expiredLinks is shared by all items, so it must be empty before the next
					// item is walked.
					expiredLinks.clear();
				}
			}
		}
	}
	
	// Freeze a link and clear its slot.
	private static void resetLink(RoadLink link)
	{
		// A non-zero lastUpdate marks the link frozen: updateRoadLinks holds it for two seconds
		// and findBalloonAt skips it. Indices of -1 mean the visitor is inside the item.
		link.lastUpdate = System.currentTimeMillis();
		link.leftIndex = -1;
		link.rightIndex = -1;
	}
	
	// Add a link to an item and count it if it was added.
	private void addLinkTo(RoadLink link, PlacedItem info)
	{
		// servedTotal rises only if the item accepted the link.
		if(info.addVisitor(link)) servedTotal++;
	}
	
	// Return the next direction for a moving road link, or -1 if there is none.
	private static int getLinkDirection(PlacedItem info, RoadLink link)
	{
		int direction = 0;
		
		// Get the type of the main item, or exit if it doesn't exist.
		Attraction gameObject = info.getType();
		if(gameObject == null) return -1;
		
		// On roads, follow a reservation that leaves the current slot.
		if(gameObject.category == 100500)
		{
			int mainSlotX = link.leftIndex;
			int mainSlotY = link.rightIndex;
			
			PlacedItem item;
			// Heading west or north from slot 0, the slot in question lies on the neighbouring
			// item, so that item's last column or row is used.
			if(link.rotation == 2)
			{
				if(mainSlotX == 0)
				{
					item = info.getNeighbour(link.rotation);
					if(item != null)
					{
						Attraction itemType = item.getType();
						if(itemType != null) mainSlotX = itemType.tileWidth - 1;
					}
				}
				else
				{
					mainSlotX--;
					item = info;
				}
			}
			else if(link.rotation == 3)
			{
				if(mainSlotY == 0)
				{
					item = info.getNeighbour(link.rotation);
					if(item != null)
					{
						Attraction itemType = item.getType();
						if(itemType != null) mainSlotY = itemType.tileHeight - 1;
					}
				}
				else
				{
					mainSlotY--;
					item = info;
				}
			}
			else item = info;
			
			if(item != null)
			{
				LinkedList routeList = item.getReservations();
				if(routeList != null)
				{
					synchronized(routeList)
					{
						Iterator it = routeList.iterator();
						while(it.hasNext())
						{
							Reservation route = (Reservation)it.next();
							if(route.isSpecial) continue;
							if(route.x != mainSlotX) continue;
							if(route.y != mainSlotY) continue;
							// Never turn back.
							if(route.slot == (link.rotation + 2) % 4) continue;
							return route.slot;
						}
					}
				}
			}
		}
		
		// Check if the link can keep going straight.
		boolean straight;
		Attraction itemType = info.getType();
		if(itemType != null)
		{
			if((link.rotation == 0) && (link.leftIndex < itemType.tileWidth - 1)) straight = true;
			else if((link.rotation == 1) && (link.rightIndex < itemType.tileHeight - 1)) straight = true;
			else if((link.rotation == 2) && (link.leftIndex != itemType.tileWidth - 1)) straight = true;
			else if((link.rotation == 3) && (link.rightIndex != itemType.tileHeight - 1)) straight = true;
			else straight = (info.getNeighbour(link.rotation) != null);
		}
		else straight = false;
		
		boolean left = link.hasLeftLink(info);
		boolean right = link.hasRightLink(info);
		// Don't turn twice in a row.
		if(link.linked)
		{
			link.linked = false;
			right = false;
			left = false;
		}
		if(!straight && left && !right) link.linked = true;
		if(!straight && !left && right) link.linked = true;
		// With no way out, a visitor moving east or west turns south at row 0 or north at the last
		// row. A visitor moving north or south turns east at column 0 or west at the last column.
		// Otherwise -1 is returned, and updateRoadLinks then drops the visitor.
		if(!straight && !left && !right)
		{
			// Dead end: turn at the edge of the item.
			if((link.rotation != 0) && (link.rotation != 2))
			{
				if((link.rotation == 1) || (link.rotation == 3))
				{
					if(link.leftIndex == 0) return 0;
					if(link.leftIndex == gameObject.tileWidth - 1) return 2;
				}
			}
			else
			{
				if(link.rightIndex == 0) return 1;
				if(link.rightIndex == gameObject.tileHeight - 1) return 3;
			}
			direction = -1;
		}
		else
		{
			// Choose randomly between the possible directions.
			if(!straight && left && right)
			{
				if(ParkUtils.nextRandom(100) < 50) left = false;
				else right = false;
				link.linked = true;
			}
			else if(straight && left && !right)
			{
				if(ParkUtils.nextRandom(100) < 50)
				{
					link.linked = true;
					straight = false;
				}
				else left = false;
			}
			else if(straight && !left && right)
			{
				if(ParkUtils.nextRandom(100) < 50)
				{
					link.linked = true;
					straight = false;
				}
				else right = false;
			}
			else if(straight && left && right)
			{
				// With all three ways open the odds are 25% right, 25% left and 50% straight. Each
				// two-way choice is 50/50, and any turn sets justTurned.
				int roll = ParkUtils.nextRandom(100);
				if(roll < 25)
				{
					link.linked = true;
					left = false;
					straight = false;
				}
				else if(roll < 50)
				{
					link.linked = true;
					right = false;
					straight = false;
				}
				else
				{
					right = false;
					left = false;
				}
			}
			if(straight && !left && !right) direction = link.rotation;
			else if(!straight && left && !right) direction = link.getLeftDirection();
			else if(!straight && !left && right) direction = link.getRightDirection();
			else direction = -1;
		}
		
		return direction;
	}
	
	// Request clearing the reservations of all items.
	public final void requestRefresh()
	{
		needsRefresh = true;
	}
	
	// Clear the reservations of all items, if requested.
	public final void refreshReservations()
	{
		if(needsRefresh)
		{
			needsRefresh = false;
			synchronized(placedItems)
			{
				PlacedItem info = null;
				Iterator it = placedItems.iterator();
				while(it.hasNext())
				{
					info = (PlacedItem)it.next();
					info.clearReservations();
				}
			}
		}
	}
	
	// Link an item to the roads around it.
	private void linkNeighbours(PlacedItem item)
	{
		int sideLength = 0;
		
		// Get the type information for the current item.
		Attraction gameObject = item.getType();
		if(gameObject == null) return;
		
		// Road pieces try every edge slot. Sides 0 and 2 have sizeY slots, and sides 1 and 3 have
		// sizeX.
		if(gameObject.category == 100500)
		{
			// Check the left and right sides.
			sideLength = gameObject.tileHeight;
			for(int i = 0; i < sideLength; i++)
			{
				connectSide(item, 0, i);
				connectSide(item, 2, i);
			}
			// Check the top and bottom sides.
			sideLength = gameObject.tileWidth;
			for(int i = 0; i < sideLength; i++)
			{
				connectSide(item, 1, i);
				connectSide(item, 3, i);
			}
		}
		// Connect the entrance of the item, if it exists.
		else if((gameObject.doorOutX != -1) && (gameObject.doorOutY != -1))
		{
			int sideX = item.getSideIndex(false, true, true,  false);
			int sideY = item.getSideIndex(false, true, false, true);
			// The entrance links only on the sides it touches, so a corner entrance can link on
			// two.
			if(sideX == gameObject.tileWidth - 1) connectSideTo(item, 0, sideX, sideY);
			if(sideY == gameObject.tileHeight - 1) connectSideTo(item, 1, sideX, sideY);
			if(sideX == 0) connectSideTo(item, 2, sideX, sideY);
			if(sideY == 0) connectSideTo(item, 3, sideX, sideY);
		}
		
		// This is set even when nothing was linked, so the search runs only once per item.
		item.reservationsDirty = true;
	}
	
	// Link a road piece slot to the item next to it in the given direction.
	private void connectSide(PlacedItem mainItem, int direction, int index)
	{
		// Get the type information for the current item.
		Attraction mainType = mainItem.getType();
		if(mainType == null) return;
		
		// Find the adjacent tile in the given direction.
		int expectedX = -1;
		int expectedY = -1;
		// Example: an item at (10, 4) with sizeX 3, direction 0 and index 1 looks at (13, 5).
		if(direction == 0)
		{
			expectedX = mainItem.x + mainType.tileWidth;
			expectedY = mainItem.y + index;
		}
		else if(direction == 1)
		{
			expectedX = mainItem.x + index;
			expectedY = mainItem.y + mainType.tileHeight;
		}
		else if(direction == 2)
		{
			expectedX = mainItem.x - 1;
			expectedY = mainItem.y + index;
		}
		else if(direction == 3)
		{
			expectedX = mainItem.x + index;
			expectedY = mainItem.y - 1;
		}
		
		// Look for an item occupying this location.
		PlacedItem neighbour = findItemContaining(expectedX, expectedY);
		if((neighbour == null) || (neighbour == mainItem)) return;
		
		// Link the two items.
		Attraction neighbourType = neighbour.getType();
		if(neighbourType == null) return;
		if(neighbourType.category == 100500)
		{
			// Roads are linked only if they are aligned.
			if((direction == 0) && (mainItem.x + mainType.tileWidth == neighbour.x) &&
				(mainItem.y == neighbour.y))
			{
				mainItem.addReservation(mainType.tileWidth - 1, index, direction, neighbour);
			}
			else if((direction == 1) && (mainItem.x == neighbour.x) &&
				(mainItem.y + mainType.tileHeight == neighbour.y))
			{
				mainItem.addReservation(index, mainType.tileHeight - 1, direction, neighbour);
			}
			else if((direction == 2) && (mainItem.x - mainType.tileWidth == neighbour.x) &&
				(mainItem.y == neighbour.y))
			{
				mainItem.addReservation(0, index, direction, neighbour);
			}
			else if((direction == 3) && (mainItem.x == neighbour.x) &&
				(mainItem.y - mainType.tileHeight == neighbour.y))
			{
				mainItem.addReservation(index, 0, direction, neighbour);
			}
		}
		else
		{
			// Link other items only at their entrance slot.
			int neighbourX = neighbour.getSideIndex(true, false, true,  false);
			int neighbourY = neighbour.getSideIndex(true, false, false, true);
			// Other items link only if their entrance slot is the very tile next to this edge.
			if((neighbourX + neighbour.x == expectedX) && (neighbourY + neighbour.y == expectedY))
			{
				if(direction == 0)
					mainItem.addReservation(mainType.tileWidth - 1, index, direction, neighbour);
				else if(direction == 1)
					mainItem.addReservation(index, mainType.tileHeight - 1, direction, neighbour);
				else if(direction == 2)
					mainItem.addReservation(0, index, direction, neighbour);
				else if(direction == 3)
					mainItem.addReservation(index, 0, direction, neighbour);
			}
		}
	}
	
	// Link an entrance slot to the road next to it in the given direction.
	private void connectSideTo(PlacedItem mainItem, int direction, int connectX, int connectY)
	{
		// Get the type information for the current item.
		Attraction mainType = mainItem.getType();
		if(mainType == null) return;
		
		// Find the item at the adjacent location, if any.
		PlacedItem neighbour = findItemContaining(ParkUtils.addressTransform(mainItem.x + connectX, direction),
			ParkUtils.addressTransformY(mainItem.y + connectY, direction));
		if(neighbour == null) return;
		Attraction gameObject = neighbour.getType();
		if(gameObject == null) return;
		// Entrances connect only to road pieces.
		if(gameObject.category != 100500) return;
		
		mainItem.addReservation(connectX, connectY, direction, neighbour);
	}
	
	// Set the maximum number of visitors.
	public final void setPendingVisitors(int amount)
	{
		visitorQuota = amount;
	}
	
	// Return the number of visitors still to start (saved as the smile remain count).
	public final int getRemainingSmiles()
	{
		return visitorQuota;
	}
	
	// Return the number of active links.
	public final int countActiveLinks()
	{
		// Don't perform a loop if no change has taken place.
		if(!countDirty) return activeCount;
		countDirty = false;
		
		int count = 0;
		synchronized(placedItems)
		{
			PlacedItem info = null;
			Iterator it = placedItems.iterator();
			while(it.hasNext())
			{
				info = (PlacedItem)it.next();
				ObjectList links = info.getQueueState();
				if((links != null) && (links.getCount() > 0))
				{
					synchronized(links.getLock())
					{
						for(Object o = links.firstItem(); o != null; o = links.nextItem())
						{
							if(!(o instanceof RoadLink)) continue;
							// Only started visitors count; spawnVisitor sets nextTick when it
							// starts the animation.
							if(((RoadLink)o).nextTick <= 0L) continue;
							count++;
						}
					}
				}
			}
		}
		activeCount = count;
		return activeCount;
	}
	
	// Start a new visitor on a random road piece.
	public final void spawnVisitor(long currentTime)
	{
		// In normal state the level quota is taken once, when visitorStartTime passes. In other
		// states visitors spawn only while tokens is not 0.
		if(app.gameDataManager.visitedPlayerId == 0)
		{
			// When the start time has passed, take the visitor quota of the current level.
			if(app.gameDataManager.smileSpawnTime != 0L)
			{
				if(app.gameDataManager.smileSpawnTime < currentTime)
				{
					SmileInfo smile = app.gameDataLoader.getSmileInfo(app.gameDataManager.playerLevel);
					if(smile != null) visitorQuota = smile.smileNumber;
					// Do this only once.
					app.gameDataManager.smileSpawnTime = 0L;
				}
			}
		}
		else if(app.gameDataManager.friendBoardEnabled == 0) return;
		if(visitorQuota == 0) return;
		
		// Exit if the number of active links meets the quota or the last visitor is too recent.
		if(countActiveLinks() >= visitorQuota) return;
		// spawnInterval spaces out consecutive starts. While lastVisitorTime is 0, the next start
		// is not delayed.
		if((lastVisitorTime > 0L) && (currentTime < lastVisitorTime + app.gameDataLoader.touristSettings.duration)) return;
		
		// This takes roadPieces without placedItems, which keeps to the lock order of
		// rebuildRoadList.
		synchronized(roadPieces)
		{
			// Find a random road.
			PlacedItem itemA = null;
			if(roadPieces.size() > 0)
			{
				int roadIndex = ParkUtils.nextRandom(roadPieces.size());
				itemA = (PlacedItem)roadPieces.get(roadIndex);
				if(itemA == null) return;
			}
			else return;
			ObjectList links = itemA.getQueueState();
			if(links == null) return;
			
			// Start the first visitor on this road.
			synchronized(links.getLock())
			{
				// Only the first RoadLink on the road is considered. If it is already started or
				// lacks images, nothing starts this call.
				for(Object o = links.firstItem(); o != null; o = links.nextItem())
				{
					if(!(o instanceof RoadLink)) continue;
					RoadLink link = (RoadLink)o;
					
					Attraction linkType = link.getItem();
					if((linkType != null) && (linkType.mainSprite != null) &&
						(linkType.extraSprite != null) && (link.nextTick == 0L))
					{
						// Start the animation.
						link.nextTick = currentTime;
						countDirty = true;
						lastVisitorTime = currentTime;
					}
					break;
				}
			}
		}
	}
	
	// Decrease the visitor quota.
	public final void tickVisitorQuota()
	{
		// The quota never goes below zero.
		if(visitorQuota > 0) visitorQuota--;
		app.gameDataManager.startSmileTimer();
		// In a non-normal state, the quota is also stored and saved.
		if(app.gameDataManager.visitedPlayerId != 0)
		{
			app.gameDataManager.setSmileCount(visitorQuota);
			app.gameDataManager.saveFriendPark();
		}
		countDirty = true;
	}
}
