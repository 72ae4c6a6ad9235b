/*
 * Loads the park's configuration from XML files into lookup tables for themes, game objects,
 * service slots, levels, smile levels, field expansions and cash products, and then answers
 * queries on them. loadAll first registers image files from an OBB archive or from assets under
 * pseudo resource IDs, then calls parseConfigFile once per file in a fixed order. Later files
 * depend on earlier ones: game objects use theme names, while service slots and expansions look up
 * game objects by code. The bitmap release methods and the parsing of game objects share `lock`
 * with other threads through gameObjects. The road methods pick a road variant by matching four
 * direction flags within a row of road tiles.
 */
package com.ralvevo.themepark;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public final class GameDataLoader {
	// ****************************************************************************************************
	private static final String FILE_SYSTEM_CONFIG = "system_config";
	private static final String FILE_THEME_CONFIG = "theme_config";
	private static final String FILE_GAME_OBJECT = "game_object_android";
	
	private static final String FILE_GAME_OPERATING = "game_operating";
	
	private static final String FILE_LEVEL_SYSTEM = "level_system";
	private static final String FILE_SMILE_SYSTEM = "smile_system";
	private static final String FILE_FIELD_EXPAND = "field_expands";
	
	private static final String FILE_CASH_TABLE = "cash_table";
	
	// ****************************************************************************************************
	protected ApplicationMain app = null;
	/**
	 * Stays null until loadAll runs, because the constructor uses a local variable of the same
	 * name. getLocalizedName and getDrawableId read this field, so they need loadAll to have
	 * started first.
	 */
	private Resources resources = null;

	// Псевдо-номера ресурсов для файлов из OBB архива или assets начинаются с этого значения
	private int nextResourceId = 2139095040;
	/**
	 * Maps an archive or asset path such as "img_playtile/x.isb" to its pseudo ID. getDrawableId
	 * looks things up by that exact path, so keys must match entry names character for character.
	 */
	private HashMap resourceIds = new HashMap();
	/**
	 * Reverse map from pseudo ID to path. It is filled only when getDrawableId resolves a path, so
	 * it holds only files that some XML attribute actually referenced.
	 */
	private HashMap resourceNames = new HashMap();

	/**
	 * Code of the first character object parsed. getCharacterCount adds a random offset to it, so
	 * character codes are expected to be consecutive from here.
	 */
	private int firstCharacterCode = 0;
	/**
	 * Index of the road row now being filled, together with the count of roads already in it (see
	 * the grouping step in parseConfigFile). Both are reset only in loadAll.
	 */
	private int roadRow = 0;
	private int roadCount = 0;

	// Справочники
	public HashMap themesByNumber = new HashMap();
	/**
	 * Keyed by the exact theme_name text. GameObject parsing resolves each name in its Theme list
	 * through this map.
	 */
	public HashMap themesByName = new HashMap();
	
	/**
	 * Maps code to Attraction. Writes here and the bitmap release loops run inside `lock`.
	 */
	public HashMap gameObjects = new HashMap();
	/**
	 * Monitor shared with other threads. The bitmap methods hold it while they iterate
	 * gameObjects, and parsing holds it while it clears gameObjects or puts entries into it.
	 */
	public Object lock = new Object();
	private ArrayList characters = new ArrayList();
	/**
	 * One list per road row. Each list holds up to 11 road Attractions in file order, and every
	 * road's roadRowIndex points back to its list.
	 */
	private ArrayList roadRows = new ArrayList();

	/**
	 * Indexed directly by level number. Index 0 and any level missing from the file hold an empty
	 * LevelInfo placeholder.
	 */
	private ArrayList levels = new ArrayList();
	/**
	 * Indexed by level number like levels, but gaps are padded with null rather than placeholders.
	 */
	private ArrayList smileLevels = new ArrayList();

	public HashMap cashProducts = new HashMap();
	public ArrayList fieldExpands = new ArrayList();

	/**
	 * Holds the system_config values in its phase, progress, startTime and duration fields.
	 */
	public TimerState touristSettings = new TimerState(this);
	
	public Sprite imageSlotA = null;
	public Sprite imageSlotB = null;

	/**
	 * Localized time words. The plural and seconds texts contain a "[time]" token that
	 * formatDuration replaces with the number.
	 */
	private String secondText = null;
	private String minuteText = null;
	private String minutesText = null;
	private String hourText = null;
	private String hoursText = null;
	
	// ****************************************************************************************************
	public GameDataLoader(ApplicationMain app) {
		// Only the time strings are read here. All tables stay empty until loadAll is called.
		this.app = app;
		
		Resources resources = this.app.getResources();
		
		secondText = resources.getString(R.string.time_second);
		minuteText = resources.getString(R.string.time_minute);
		minutesText = resources.getString(R.string.time_minutes);
		hourText = resources.getString(R.string.time_hour);
		hoursText = resources.getString(R.string.time_hours);
	}

	/**
	 * Returns null for a pseudo ID that no XML attribute resolved through getDrawableId, and for
	 * any ordinary resource ID.
	 */
	public final String resourceNameById(int id) {
		return (String)this.resourceNames.get(id);
	}

	// Чтение всех XML файлов
	public final void loadAll() {
		// Сброс таблиц псевдо-номеров ресурсов
		this.resources = this.app.getResources();
		// Numbering restarts from the same base on every load, so a reload gives the same IDs when
		// the archive or assets list is unchanged.
		this.nextResourceId = 2139095040;
		this.roadRow = 0;
		this.roadCount = 0;

		// Both maps are cleared before re-enumeration so that stale pseudo IDs from a previous
		// archive cannot survive.
		resourceIds.clear();
		resourceNames.clear();
		
		// In this branch images come from the OBB archive; in the other branch they come from the
		// assets folders.
		if (ResourceIds.IS_DEFAULT_TYPE) {
			// Сбрасываем ранее открытый архив
			this.app.apkZip = null;

			// Имя ожидаемого OBB файла
			String fileName = "main.20120731." + this.app.getPackageName() + ".obb";
			// An IOException anywhere in this block is only logged. Config parsing below still
			// runs, with whatever pseudo IDs were registered before the failure.
			try {
				String fileFolder = this.app.getExternalObbDir();
				
				// Если такой папки не существет, то создаем ее
				File folderFile = new File(fileFolder);
				if (!folderFile.exists()) { folderFile.mkdirs(); }
						
				// Удаляем из папки все прочие файлы *.OBB
				String[] files = folderFile.list();
				// Every other file in the OBB folder ending in ".obb", matched without regard to
				// case, is deleted, so only the expected archive name is kept.
				if (files != null) {
					int filesCount = files.length;
					for (int fileIndex = 0; fileIndex < filesCount; fileIndex++) {
						String file1 = files[fileIndex];
						// compareTo returns 0 only for an exact match, so the expected archive
						// itself is skipped by the delete loop.
						if (fileName.compareTo(file1) != 0) {
							int len = file1.length();
							if ((len > 4) && file1.substring(len - 4, len).equalsIgnoreCase(".obb")) new File(fileFolder + file1).delete();
						}
					}
				}

				// Target location of the archive. If it is missing, the archive is moved here from
				// the first place it is found.
				String filePath = fileFolder + fileName;
				File destFile = new File(filePath);

				// Если такого файла в папке нет, то ищем его в других папках внешней памяти и переносим
				if (!destFile.exists()) {
					// Places are searched in this order: the storage root, Android/, Android/obb/,
					// then Download/. Setting externalFolder to null after a successful rename
					// stops the later searches.
					String externalFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
					File srcFile2 = new File(externalFolder + fileName);

					// renameTo moves the file instead of copying it. Its result is not checked;
					// the exists() test on a fresh File object afterwards decides whether loading
					// goes on.
					if (srcFile2.exists()) {
						srcFile2.renameTo(destFile);
						externalFolder = null;
					}

					// Ищем в папке Android/, затем в папке Android/obb/
					if (externalFolder != null) {
						// Second place searched: the Android/ folder under the storage root.
						srcFile2 = new File(externalFolder + "Android/" + fileName);
						if (srcFile2.exists()) {
							srcFile2.renameTo(destFile);
							externalFolder = null;
						}
					}

					// Third place searched: Android/obb/.
					if (externalFolder != null) {
						srcFile2 = new File(externalFolder + "Android/obb/" + fileName);

						if (srcFile2.exists()) {
							srcFile2.renameTo(destFile);
							externalFolder = null;
						}
					}

					// Last place searched: Download/. Nothing is cleared afterwards because no
					// further folder follows.
					if (externalFolder != null) {
						srcFile2 = new File(externalFolder + "Download/" + fileName);
						if (srcFile2.exists()) srcFile2.renameTo(destFile);
					}

					// Продолжаем работу с файлом, если мы его нашли 
					destFile = new File(filePath);
				}
					
				// Only the entry names are needed here. Each entry gets the next pseudo ID in
				// archive order, and the data itself is read later through app.apkZip.
				if (destFile.exists()) {
					// Перечисляем все файлы архива и присваиваем им псевдо-номера
					InputStream inputStream = new FileInputStream(destFile);
					// The streams are closed in the finally block, so they are released even if
					// enumeration throws.
					ZipInputStream zipStream = new ZipInputStream(inputStream);
					ZipEntry zipEntry = null;
					try {
	
					// Archive paths always use '/', which matches the paths getDrawableId builds.
					while ((zipEntry = zipStream.getNextEntry()) != null) {
						// Путь к файлу в OBB архиве, разделитель тут '/' вне зависимости от операционной системы
						String enttyName = zipEntry.getName();

						// Формируем псевдо ID ресурса и его имя, для того, чтобы потом открыть файл
						this.resourceIds.put(enttyName, this.nextResourceId);
						// IDs rise by one per entry. For example, three entries get base, base+1
						// and base+2.
						this.nextResourceId++;				
						// Moves the stream past this entry's data so getNextEntry can reach the
						// next one.
						zipStream.closeEntry();
					}
	
					} finally {
						// The zip stream is closed before the file stream it wraps.
						zipStream.close();
						inputStream.close();
					}
				}
				
				// Если в архиве не найден ни один файл, то удаляем его и прекращаем загрузку
				if (this.resourceIds.size() <= 0)  {
					// An empty count means the archive was not found, could not be read, or has no
					// entries. A file that exists but holds no entries is deleted, and loadAll
					// returns before any config file is parsed.
					if (destFile.exists()) destFile.delete();
					return;
				} else {
					// The opened ZipFile is kept on the application so that entries can later be
					// read by the paths registered above.
					this.app.apkZip = new ZipFile(filePath);
				}
			} catch (IOException exception) {
				// Errors are logged here and loading continues.
				Log.e("ThemePark", "loadXMLData. " + exception.toString());
			}

		// Иначе перечисляем рисунки из assets
		} else {
			// Only these four asset folders are registered. The folder names match the prefixes
			// getDrawableId builds for ".png" attribute values.
			AssetManager assets = this.app.getAssets();
			if (assets != null) {
				// Each call adds entries under "folder/file" keys with consecutive pseudo IDs.
				this.addAssetEntries(assets, "img_buildicon");
				this.addAssetEntries(assets, "img_playchar");
				this.addAssetEntries(assets, "img_playtile");
				this.addAssetEntries(assets, "img_playtile_ride");
			}
		}
		
		// Загрузка XML с информацией об игровых объектах
		this.parseConfigFile(FILE_SYSTEM_CONFIG);
		// Themes must be loaded before game objects, because GameObject Theme lists are resolved
		// through themesByName.
		this.parseConfigFile(FILE_THEME_CONFIG);
		// Game objects must exist before game_operating and field_expands, because both look
		// entries up in gameObjects by code.
		this.parseConfigFile(FILE_GAME_OBJECT);

		// Attaches service slots to the game objects that are already loaded.
		this.parseConfigFile(FILE_GAME_OPERATING);
		
		// Level and smile tables do not depend on the other files.
		this.parseConfigFile(FILE_LEVEL_SYSTEM);
		this.parseConfigFile(FILE_SMILE_SYSTEM);
		// Each expansion takes its theme mask from the game object named by its Objectcode.
		this.parseConfigFile(FILE_FIELD_EXPAND);

		// Cash products are independent and are parsed last.
		this.parseConfigFile(FILE_CASH_TABLE);
	}
	
	// ****************************************************************************************************
	private void addAssetEntries(AssetManager assets, String assetsFolder) {
		// files stays null if listing fails, and then nothing is registered for this folder.
		String[] files = null;
		
		try {
			files = assets.list(assetsFolder);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
			
		if (files != null) {
			for (int iIndex = 0; iIndex < files.length; iIndex++) {
				// Формируем псевдо ID ресурса и его имя, для того, чтобы потом открыть файл
				this.resourceIds.put(assetsFolder + "/" + files[iIndex], this.nextResourceId);
				// Continues the same counter as the OBB branch, so pseudo IDs never collide within
				// one load.
				this.nextResourceId++;				
			}
		}
	}
	
	// ****************************************************************************************************
	private void parseConfigFile(String fileName) {
		// Exactly one of these flags is true for each call. The matching table is cleared before
		// parsing, so a file that fails to open leaves that table empty.
		boolean readSystem = fileName.compareTo(FILE_SYSTEM_CONFIG) == 0;
		// Both theme maps are cleared together so they stay consistent with each other.
		boolean readTheme = false; if (fileName.compareTo(FILE_THEME_CONFIG) == 0) { themesByNumber.clear(); themesByName.clear(); readTheme = true; }

		// characters and roadRows are cleared here, but roadRow and roadCount are not; those are
		// reset only in loadAll.
		boolean readGameObject = false; if (fileName.compareTo(FILE_GAME_OBJECT) == 0) { characters.clear(); roadRows.clear(); synchronized (this.lock) { gameObjects.clear(); readGameObject = true; } }
		boolean readGameOperating = fileName.compareTo(FILE_GAME_OPERATING) == 0;
		
		// Level, smile and expansion tables are rebuilt from scratch on each parse.
		boolean readLevelSystem = false; if (fileName.compareTo(FILE_LEVEL_SYSTEM) == 0) { levels.clear(); readLevelSystem = true; }
		boolean readSmileSystem = false; if (fileName.compareTo(FILE_SMILE_SYSTEM) == 0) { smileLevels.clear(); readSmileSystem = true; }
		boolean readFieldExpand = false; if (fileName.compareTo(FILE_FIELD_EXPAND) == 0) { fieldExpands.clear(); readFieldExpand = true; }
		
		boolean readCashTable = false; if (fileName.compareTo(FILE_CASH_TABLE) == 0) { cashProducts.clear(); readCashTable = true; }

		// **********************************************************************************************************
		InputStream inputStream = this.app.openRawByName(fileName);
		
		// A file that cannot be opened is skipped silently, apart from the table cleared above.
		if (inputStream != null) {
			try {
				// A new pull parser is made for each file. Only START_TAG events do any work.
				XmlPullParser xmlParser = this.app.xmlFactory.newPullParser();
				// Input is decoded as UTF-8 whatever the XML prolog declares.
				xmlParser.setInput(inputStream, "utf-8");
				int eventType = xmlParser.getEventType();
				
				// The loop stops at END_DOCUMENT. Any exception from a tag handler ends the whole
				// file, and the records parsed before it are kept.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT: break;
						case XmlPullParser.END_DOCUMENT: break;
						case XmlPullParser.START_TAG: {
							String name2 = xmlParser.getName();
							
							// Параметры из файла "system_config.xml"
							if (readSystem && name2.equals("systemconfig")) {
								// Each systemconfig tag holds one key/value pair. Unknown keys are
								// ignored, and keys are compared without regard to case.
								String attributeName = GameDataLoader.getAttribute(xmlParser, "key"); // Наименование параметра
								String attributeValue = GameDataLoader.getAttribute(xmlParser, "value"); // Его значение
								
								// Values that do not parse become 0. The percentage is stored as a
								// fraction, so 30 becomes 0.3.
								if (attributeName.compareToIgnoreCase("tourist_default") == 0) this.touristSettings.phase = ParkUtils.parseIntOrZero(attributeValue); // Стартовое количество туристов
								else if (attributeName.compareToIgnoreCase("tourist_street_generation_percent") == 0) this.touristSettings.progress = ParkUtils.parseFloatOrZero(attributeValue) * 0.01f; // Процент появления туристов на улицах
								else if (attributeName.compareToIgnoreCase("balloon_pop_lifetime_ms") == 0) this.touristSettings.startTime = ParkUtils.parseLongOrZero(attributeValue); // Время жизни шарика до лопания, мс
								else if (attributeName.compareToIgnoreCase("balloon_generation_interval") == 0) this.touristSettings.duration = ParkUtils.parseLongOrZero(attributeValue); // Интервал появления шариков
								
							// Описание темы
							} else if (readTheme && name2.equals("themeconfig")) {
								// A theme needs a positive number and a non-empty name; any other
								// theme tag is dropped.
								int themeNumber = GameDataLoader.getIntAttribute(xmlParser, "theme_number");
								String themeName = GameDataLoader.getAttribute(xmlParser, "theme_name"); 
								if ((themeNumber > 0) && (themeName != null) && (themeName.length() > 0)) {
									// The same entry object goes into both maps, so a change made
									// through one map shows through the other.
									ListEntry entry = new ListEntry(this);

									entry.number = themeNumber; // Номер темы
									entry.name = themeName; // Название темы
									entry.unlockLevel = GameDataLoader.getIntAttribute(xmlParser, "theme_unlock_level"); // Уровень, с которого открывается тема

									entry.groundTile = GameDataLoader.getIntAttribute(xmlParser, "groundtile");
									entry.backgroundTile = GameDataLoader.getIntAttribute(xmlParser, "backgroundtile");

									// A repeated number or name replaces the earlier map entry.
									this.themesByNumber.put(themeNumber, entry);
									this.themesByName.put(themeName, entry);
								}
								
							// Описание объекта на поле
							} else if (readGameObject && name2.equals("GameObject")) {
								// Code 0, meaning missing or unparseable, is skipped. A repeated
								// code keeps the first definition and ignores later ones.
								int code = GameDataLoader.getIntAttribute(xmlParser, "Code"); // Код объекта
								// The containsKey read is done outside the lock; only writing to
								// gameObjects takes it.
								if ((code != 0) && !this.gameObjects.containsKey(code)) {
									Attraction item = new Attraction(this);
									item.code = code;
									
									item.name = this.getLocalizedName(xmlParser, "Name"); // Полное наименование
									
									// getAttribute returns "" for a missing attribute, so the
									// length test is enough. An unknown or missing category leaves
									// category 0.
									String s3 = GameDataLoader.getAttribute(xmlParser, "ObjectCategory"); // Категория объекта
									// "floor" through "expand" map to 100100 through 100800 in
									// steps of 100. These codes drive the category-specific
									// branches below.
									int buildingType = 0;
									if (s3.length() > 0) {
										if (s3.equalsIgnoreCase("floor")) buildingType = 100100;
										else if (s3.equalsIgnoreCase("ride")) buildingType = 100200;
										else if (s3.equalsIgnoreCase("mascot")) buildingType = 100300;
										else if (s3.equalsIgnoreCase("store")) buildingType = 100400;
										else if (s3.equalsIgnoreCase("road")) buildingType = 100500;
										else if (s3.equalsIgnoreCase("decoration")) buildingType = 100600;
										else if (s3.equalsIgnoreCase("character")) buildingType = 100700;
										else if (s3.equalsIgnoreCase("expand")) buildingType = 100800;
									}
									
									// Category 100200 is "ride", 100400 is "store", 100500 is
									// "road" and 100700 is "character"; the branches below test
									// these numbers.
									item.category = buildingType;
									
									// Названия тем через запятую, в которых доступен объект (all - во всех)
									String s4 = GameDataLoader.getAttribute(xmlParser, "Theme");
									// "all" gives -1, which has every bit set. Otherwise the bit
									// for each known theme's number is set.
									int ii = 0;
									if (s4.equalsIgnoreCase("all")) ii = -1;
									else {
										// Names are matched exactly, without trimming, and names
										// with no entry in themesByName add no bit.
										String[] arrAttributes = s4.split(",");
										for (String s5 : arrAttributes) {
											// Тут ищем в готовом списке тем
											ListEntry rec = (ListEntry)this.themesByName.get(s5);
											// For example, "Pirate,Space" with theme numbers 2 and
											// 3 sets bits 2 and 3 through ParkUtils.setBit.
											if (rec != null) ii = ParkUtils.setBit(ii, rec.number);
										}
									}
									
									// ParkUtils.isBitSet tests this mask in getExpandRect and
									// putExpandLimits, and expansions copy it.
									item.themeMask = ii;
									item.menuLocation = GameDataLoader.getAttribute(xmlParser, "MenuLocation");
									item.imageWidth = GameDataLoader.getFloatAttribute(xmlParser, "ImageWidth");
									item.imageHeight = GameDataLoader.getFloatAttribute(xmlParser, "ImageHeight");
									item.balloonIconPosition = GameDataLoader.getFloatAttribute(xmlParser, "balloon_icon_position");
									
									item.tileWidth = GameDataLoader.getIntAttribute(xmlParser, "TileWidth");
									item.tileHeight = GameDataLoader.getIntAttribute(xmlParser, "TileHeight");
									// Door coordinates are read only for rides and stores; for
									// other categories they keep their defaults.
									if ((item.category == 100200) || (item.category == 100400)) {
										// Вход и выход только для аттракционов и магазинов
										item.doorInX = GameDataLoader.getIntAttribute(xmlParser, "Door_gate_in_x"); // 入口X
										item.doorInY = GameDataLoader.getIntAttribute(xmlParser, "Door_gate_in_y"); // 入口Y
										item.doorOutX = GameDataLoader.getIntAttribute(xmlParser, "Door_gate_out_x"); // 出口X 
										item.doorOutY = GameDataLoader.getIntAttribute(xmlParser, "Door_gate_out_y"); // 出口Y
									}
									
									// Load icons and images 
									int resourceId = this.getDrawableId(xmlParser, "drawable/", "IconPath"); item.iconId = resourceId; // Значок объекта в меню
									// Each getDrawableId call returns a pseudo ID, an app resource
									// ID, or 0 when the attribute is absent, "0", or cannot be
									// resolved.
									resourceId = this.getDrawableId(xmlParser, "drawable/", "bonus_icon_link"); item.bonusIconId = resourceId; // Значок бонуса
									
									resourceId = this.getDrawableId(xmlParser, "drawable/", "ImagePathFront"); item.imageFrontId = resourceId;
									resourceId = this.getDrawableId(xmlParser, "drawable/", "ImagePathBack"); item.imageBackId = resourceId;
									resourceId = this.getDrawableId(xmlParser, "raw/", "Sound"); item.soundId = resourceId;	// Звук
									
									resourceId = this.getDrawableId(xmlParser, "drawable/", "ZwoptexImage"); item.zwoptexImageId = resourceId; // Атлас анимации
									resourceId = this.getDrawableId(xmlParser, "raw/", "ZwoptexPlist"); item.zwoptexPlistId = resourceId;	// Описание кадров атласа
									
									resourceId = this.getDrawableId(xmlParser, "drawable/", "ZwoptexImage_B"); item.zwoptexImageBId = resourceId;
									resourceId = this.getDrawableId(xmlParser, "raw/", "ZwoptexPlist_B"); item.zwoptexPlistBId = resourceId;
									
									resourceId = this.getDrawableId(xmlParser, "drawable/", "ZwoptexImage_Boarding"); item.zwoptexImageBoardingId = resourceId;
									resourceId = this.getDrawableId(xmlParser, "raw/", "ZwoptexPlist_Boarding"); item.zwoptexPlistBoardingId = resourceId;
									
									item.animationDelayTime = GameDataLoader.getIntAttribute(xmlParser, "AnimationDelayTime"); // Задержка анимации ожидания 
									item.animationDelayTimeBoarding = GameDataLoader.getIntAttribute(xmlParser, "AnimationDelayTime_Boarding"); // Задержка анимации посадки 
									item.animationDelayTimeSection = GameDataLoader.getIntAttribute(xmlParser, "AnimationDelayTime_Section");
									item.animationPlayTime = GameDataLoader.getIntAttribute(xmlParser, "AnimationPlayTime"); // Время проигрывания анимации
	
									// A percentage becomes a multiplier, so bonus_percent 25 gives
									// 1.25 and a missing value gives 1.0.
									item.bonusMultiplier = 1.0f + (GameDataLoader.getIntAttribute(xmlParser, "bonus_percent") * 0.01f); // Множитель бонуса

									// PriceCash is read only when PriceGold is 0, so an object
									// never gets both prices from the file.
									item.priceGold = GameDataLoader.getIntAttribute(xmlParser, "PriceGold");
									// With PriceGold 0 and no PriceCash attribute, both prices
									// stay 0.
									if (item.priceGold == 0) item.priceCash = GameDataLoader.getIntAttribute(xmlParser, "PriceCash");
									
									item.buyingXp = GameDataLoader.getIntAttribute(xmlParser, "BuyingXP");
									item.buyingTouristPoint = GameDataLoader.getFloatAttribute(xmlParser, "buying_tourist_point");
									item.buyingMinimumLevel = GameDataLoader.getIntAttribute(xmlParser, "BuyingMinimumLevel");
									
									item.touristNeed = GameDataLoader.getIntAttribute(xmlParser, "tourist_need");
	
									item.refundGold = GameDataLoader.getIntAttribute(xmlParser, "RefundGold");

									// Стоимость моментальной стройки и ремонта за реальные деньги
									if ((item.category == 100200) || (item.category == 100400)) {
										item.cashBuild = GameDataLoader.getIntAttribute(xmlParser, "cash_build"); // Стоимость постройки (для аттракционов и магазинов)
										item.cashFix = GameDataLoader.getIntAttribute(xmlParser, "cash_fix"); // Стоимость ремонта (для аттракционов и магазинов)
									}
	
									// build_time is multiplied by 60 and truncated, so 1.5 becomes
									// 90 and 0.01 becomes 0.
									float hours = GameDataLoader.getFloatAttribute(xmlParser, "build_time");
									item.buildTime = (int)(hours * 60.0f); // Время постройки
									
									// The durability values exist only for rides.
									if (item.category == 100200) {
										item.durableZeroTime = GameDataLoader.getIntAttribute(xmlParser, "DurableZeroTime");
										item.durableFixTime = GameDataLoader.getIntAttribute(xmlParser, "DurableFixTime");
										item.durableFixCost = GameDataLoader.getIntAttribute(xmlParser, "DurableFixCost");
									}
									
									// Бонусы за помощь друзей
									item.bonusFriendHelpGold = GameDataLoader.getIntAttribute(xmlParser, "bonus_friend_help_gold");
									item.bonusFriendHelpXp = GameDataLoader.getIntAttribute(xmlParser, "bonus_friend_help_xp");
									item.bonusFriendHelpTourist = GameDataLoader.getIntAttribute(xmlParser, "bonus_friend_help_tourist");
	
									// Roads read their connections from Direction letters. Other
									// characters are ignored, so "EW" marks a straight east-west
									// piece.
									if (item.category == 100500) {
										// Направления, в которые ведет дорога
										s4 = GameDataLoader.getAttribute(xmlParser, "Direction").toUpperCase();
										// Letters are upper-cased first, so "ew" works too. A
										// letter that appears twice just sets the same flag again.
										for (int idx = 0; idx < s4.length(); idx++) {
											char c3 = s4.charAt(idx);
											if (c3 == 'E') item.roadEast = true;
											if (c3 == 'S') item.roadSouth = true;
											if (c3 == 'W') item.roadWest = true;
											if (c3 == 'N') item.roadNorth = true;
										}

										// Запоминаем в глобальной переменной размер дорожки
										app.serverManager.adjacency = item.tileWidth;
									}
									
									// These flags are true only when the value begins with Y, y or
									// 1.
									item.directionChange = GameDataLoader.getBooleanAttribute(xmlParser, "DirectionChange"); // DirectionChange - Y|N - можно ли изменять его направление
									item.canBuildContinuous = GameDataLoader.getBooleanAttribute(xmlParser, "CanBuildContinuous"); // CanBuildContinuous Y|N - разрешено ли строить много раз подряд
									item.buyingLimit = GameDataLoader.getBooleanAttribute(xmlParser, "BuyingLimit"); // BuyingLimit - Y|N - ограничение на покупку
									
									// Раскладываем дороги по рядам, по 11 штук в ряду
									if (item.category == 100500) {
										// The next row list is created when the current row index
										// reaches the end of roadRows.
										if (this.roadRows.size() < (this.roadRow + 1)) this.roadRows.add(this.roadRow, new ArrayList());
										
										// Roads fill rows in file order, 11 to a row. The 12th
										// road starts row 1 and the 23rd starts row 2.
										ArrayList rows = (ArrayList)this.roadRows.get(this.roadRow);
										if (rows != null) rows.add(item);
										
										item.roadRowIndex = this.roadRow;
										
										// After the 11th road in a row, the count resets and the
										// row index advances, so the next road opens a new list.
										this.roadCount++;
										// findRoadTileByLinks searches only inside one row, so
										// every direction variant of a road style must fall in the
										// same group of 11.
										if (this.roadCount >= 11) {
											this.roadRow++;
											this.roadCount = 0;
										}
									} else if (item.category == 100700) {
										// Only the first character seen sets this, and it is not
										// reset by loadAll.
										if (this.firstCharacterCode == 0) this.firstCharacterCode = item.code;
										// Each character gets a fixed base of 600 plus a random
										// part from ParkUtils.nextRandom(2000).
										item.randomDelay = 600 + ParkUtils.nextRandom(2000);
										
										this.characters.add(item);
									}
		
									// Цвет объекта по категории
									if (item.category == 100100) item.color = 0xFF92D267;
									else if (item.category == 100200) item.color = 0xFFDCA666;
									else if (item.category == 100400) item.color = 0xFF6774D2;
									else if (item.category == 100500) item.color = 0xFF999897;
									else if (item.category == 100600) item.color = 0xFFD0D0CF;
									else item.color = Color.HSVToColor(new float[]{(item.category - 100000) % 255.0f, 0.90f, 1.0f});

									// Спрайт значка
									if (item.iconId > 0) item.iconSprite = new Sprite(null);

									// Добавляем запись в список игровых объектов
									synchronized (this.lock) {
										// Each object has by now a color by category: fixed values
										// for floor, ride, store, road and decoration, and
										// otherwise a hue of (category − 100000) mod 255, so
										// mascot 100300 gets hue 45 and character 100700 gets 190.
										// Objects with an icon also get a Sprite built with null.
										this.gameObjects.put(code, item);
									}
								}
								
								// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
							} else if (readGameOperating && name2.equals("GameOperating")) {
								// Слоты обслуживания для уже загруженных игровых объектов
								int code = GameDataLoader.getIntAttribute(xmlParser, "code");
								// Slots refer to objects by code. A code that is 0 or not loaded
								// skips the tag.
								if (code != 0) {
									// Ищем игровой объект с таким кодом
									Attraction item = (Attraction)this.gameObjects.get(code);
									if (item != null) {
										// The slot list is created on first use, so objects
										// without slots keep null here.
										if (item.operatingSlots == null) item.operatingSlots = new ArrayList();
										// Slots are taken only in sequence: the first must be
										// number 1, the next number 2, and so on.
										int slotNumber = GameDataLoader.getIntAttribute(xmlParser, "slot_number");
										// A slot number that repeats, skips ahead or goes backward
										// is dropped, and the list stays gap-free. Its index is
										// slotNumber − 1.
										if (slotNumber == (item.operatingSlots.size() + 1)) {
											// Each slot points back to its owning Attraction.
											ItemPart loadedItem = new ItemPart(this);
											loadedItem.attraction = item;
											loadedItem.slotNumber = slotNumber;
											
											loadedItem.openLevel = GameDataLoader.getIntAttribute(xmlParser, "open_level");
											
											// operating_time is multiplied by 60 and truncated, so
											// 2.5 becomes 150.
											float minutes = GameDataLoader.getFloatAttribute(xmlParser, "operating_time");
											loadedItem.operatingTime = (int)(minutes * 60.0f); // Продолжительность обслуживания 
											loadedItem.stealTime = GameDataLoader.getIntAttribute(xmlParser, "steal_time"); // Время до воровства 
											loadedItem.cashHarvest = GameDataLoader.getIntAttribute(xmlParser, "cash_harvest");
											
											loadedItem.costGold = GameDataLoader.getIntAttribute(xmlParser, "cost_gold");
											loadedItem.costTourist = GameDataLoader.getIntAttribute(xmlParser, "cost_tourist"); // Цена старта процесса в туристах 
											
											loadedItem.incomeGold = GameDataLoader.getIntAttribute(xmlParser, "income_gold");
											loadedItem.incomeTourist = GameDataLoader.getIntAttribute(xmlParser, "income_tourist"); // Количество посетителей на выходе 
											
											loadedItem.incomeXp = GameDataLoader.getIntAttribute(xmlParser, "income_xp");
	
											item.operatingSlots.add(loadedItem);
										}
									}
								}
								
								// %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
							} else if (readLevelSystem && name2.equals("LevelSystem")) {
								// Both level handlers ignore records with a level that is missing
								// or not positive.
								this.parseLevelRecord(xmlParser);
	
							} else if (readSmileSystem && name2.equals("SmileSystem")) {
								this.parseSmileRecord(xmlParser);
								
							} else if (readFieldExpand && name2.equals("FieldExpand")) {
								// Coordinates default to 0 when they are missing.
								int expandLevel = GameDataLoader.getIntAttribute(xmlParser, "ExpandLevel"); // Уровень расширения
								int x1 = GameDataLoader.getIntAttribute(xmlParser, "StartX");
								int y1 = GameDataLoader.getIntAttribute(xmlParser, "StartY");
								int x2 = GameDataLoader.getIntAttribute(xmlParser, "EndX");
								int y2 = GameDataLoader.getIntAttribute(xmlParser, "EndY");
								int objectcode = GameDataLoader.getIntAttribute(xmlParser, "Objectcode"); // Код объекта расширения
	
								// Expansions whose Objectcode names no loaded game object are
								// dropped.
								Attraction lpItem = (Attraction)this.gameObjects.get(objectcode);
								if (lpItem != null) {
									HitArea item = new HitArea(this);
									
									item.expandLevel = expandLevel;
									// Rect.set stores the values as left, top, right, bottom, so
									// EndX and EndY become right and bottom, which putExpandLimits
									// reads.
									item.area.set(x1, y1, x2, y2);
									item.objectCode = objectcode;
									// Copies the object's theme mask so that expansions can be
									// filtered by theme without looking the object up again.
									item.themeMask = lpItem.themeMask;					
									
									this.fieldExpands.add(item);
								}
								
								// &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
							} else if (readCashTable && (name2.equals("cash"))) {
								// A product is kept only if it has a non-zero code and a non-zero
								// sale value; a missing sale value counts as 0.
								int code = GameDataLoader.getIntAttribute(xmlParser, "code");
								if ((code != 0) && (GameDataLoader.getIntAttribute(xmlParser, "sale") != 0)) {
									ItemData item = new ItemData(this);
									
									item.code = code;
									item.market = GameDataLoader.getAttribute(xmlParser, "market");
									
									// Product icons resolve the same way as game object icons.
									int resourceId = this.getDrawableId(xmlParser, "drawable/", "icon"); item.iconId = resourceId; // Значок товара
									resourceId = this.getDrawableId(xmlParser, "drawable/", "bonus_icon_link"); item.bonusIconId = resourceId; // Значок бонуса
									
									item.productId = GameDataLoader.getAttribute(xmlParser, "product_id");
									item.name = this.getLocalizedName(xmlParser, "name");

									// The same percentage-to-multiplier rule as for game objects:
									// 10 becomes 1.1.
									item.bonusMultiplier = 1.0f + (GameDataLoader.getIntAttribute(xmlParser, "bonus_percent") * 0.01f);
									item.dollar = GameDataLoader.getFloatAttribute(xmlParser, "dollar");
									item.gameMoney = GameDataLoader.getIntAttribute(xmlParser, "gamemoney");
									item.cash = GameDataLoader.getIntAttribute(xmlParser, "cash");
									
									// A placeholder sprite is made only for products with an icon.
									// recycleBitmaps later clears its bitmap.
									if (item.iconId > 0) {
										item.iconSprite = new Sprite(null);
									}
	
									// A repeated code replaces the earlier product.
									this.cashProducts.put(code, item);
								}
							}
						} break;
						
						case XmlPullParser.END_TAG: break;
					}
					
					// Advances to the next parser event. This is the only place the loop moves
					// forward.
					eventType = xmlParser.next();
				}
			} catch (Exception ex) {
				// Parsing errors of every kind end only the current file. loadAll then moves on to
				// the next one.
				Log.e("ThemePark", "loadXMLData. " + ex.toString()); 
				ex.printStackTrace();
			} finally {
				try {
					// The stream is closed on success and on error alike; a failure while closing
					// is ignored.
					inputStream.close();
				} catch (IOException closeException) {}
			}
		}		
	}
	
	
	// ****************************************************************************************************
	private void parseLevelRecord(XmlPullParser xmlParser) {
		// Levels index the list directly, so only positive numbers are accepted.
		int level = GameDataLoader.getIntAttribute(xmlParser, "Level");
		// A missing or unparseable Level parses to 0 and is rejected here.
		if (level <= 0) return;

		// Создаем нужные записи в списке
		while (this.levels.size() <= level) this.levels.add(new LevelInfo(this));

		// Placeholders are added up to and including `level`. For example, a first record for
		// level 5 fills indices 0 to 5, and the real entry then replaces index 5.
		LevelInfo item = new LevelInfo(this);

		item.level = level ;
		// DemandExp is parsed as a float and truncated, so "1200.7" becomes 1200.
		item.demandExp = (int)GameDataLoader.getFloatAttribute(xmlParser, "DemandExp"); // Требуемый опыт
		item.bonusGold = GameDataLoader.getIntAttribute(xmlParser, "bonus_gold"); // Бонусное золото
		item.bonusCash = GameDataLoader.getIntAttribute(xmlParser, "bonus_cash"); // Бонусные реальные деньги
		item.touristNumber = GameDataLoader.getIntAttribute(xmlParser, "tourist_number"); // Количество туристов
		
		item.unlockItem1Code = GameDataLoader.getIntAttribute(xmlParser, "unlock_item1_code"); // Открывающиеся объекты
		item.unlockItem2Code = GameDataLoader.getIntAttribute(xmlParser, "unlock_item2_code");
		item.unlockItem3Code = GameDataLoader.getIntAttribute(xmlParser, "unlock_item3_code");
		item.unlockItem4Code = GameDataLoader.getIntAttribute(xmlParser, "unlock_item4_code");
		
		item.bonusItem1Code = GameDataLoader.getIntAttribute(xmlParser, "bonus_item1_code"); // Бонусные объекты
		item.bonusItem1Num = GameDataLoader.getIntAttribute(xmlParser, "bonus_item1_num");
		item.bonusItem2Code = GameDataLoader.getIntAttribute(xmlParser, "bonus_item2_code");
		item.bonusItem2Num = GameDataLoader.getIntAttribute(xmlParser, "bonus_item2_num");
		item.bonusItem3Code = GameDataLoader.getIntAttribute(xmlParser, "bonus_item3_code");
		item.bonusItem3Num = GameDataLoader.getIntAttribute(xmlParser, "bonus_item3_num");
		item.bonusItem4Code = GameDataLoader.getIntAttribute(xmlParser, "bonus_item4_code");
		item.bonusItem4Num = GameDataLoader.getIntAttribute(xmlParser, "bonus_item4_num");

		// A repeated level replaces the earlier record.
		this.levels.set(level, item);
	}

	/**
	 * Builds a smile record the same way as parseLevelRecord, except that gaps up to `level` are
	 * padded with null. Callers of getSmileInfo must therefore handle null for levels that have no
	 * record.
	 */
	private void parseSmileRecord(XmlPullParser xmlParser) {
		// Номер уровня
		int level = GameDataLoader.getIntAttribute(xmlParser, "Level");
		if (level <= 0) return;

		// Создаем нужные записи в списке
		while (this.smileLevels.size() <= level) this.smileLevels.add(null);

		// Unlike LevelInfo, no level number is stored in the record; its list index is its level.
		SmileInfo item = new SmileInfo(this);
		item.smileTime = GameDataLoader.getIntAttribute(xmlParser, "Smile_Time");
		item.smileNumber = GameDataLoader.getIntAttribute(xmlParser, "Smile_Number");
		item.dropXp = GameDataLoader.getIntAttribute(xmlParser, "Drop_XP");
		item.dropMoney = GameDataLoader.getIntAttribute(xmlParser, "Drop_Money");
		
		item.friendSmileTime = GameDataLoader.getIntAttribute(xmlParser, "Friend_Smile_Time");
		item.friendSmileNumber = GameDataLoader.getIntAttribute(xmlParser, "Friend_Smile_Number");
		item.friendDropXp = GameDataLoader.getIntAttribute(xmlParser, "Friend_Drop_XP");
		item.friendDropMoney = GameDataLoader.getIntAttribute(xmlParser, "Friend_Drop_Money");

		// Добавляем запись в массив
		this.smileLevels.set(level, item);
	}
	
	

	// ****************************************************************************************************
	private static String getAttribute(XmlPullParser xmlParser, String key) {
		// The namespace is null, so attributes are matched by plain name.
		String value = xmlParser.getAttributeValue(null, key);
		// A missing attribute becomes "", so callers can call length() and equals without a null
		// check.
		if (value == null) return "";
		
		return value;
	}
	
	/**
	 * Only the first character counts: "Yes", "y" and "1" give true; "N", "0", "true" and a
	 * missing value give false.
	 */
	private static boolean getBooleanAttribute(XmlPullParser xmlParser, String key) {
		String value = GameDataLoader.getAttribute(xmlParser, key);
		boolean b2 = false;
		if (value.length() > 0) {
			char c3 = value.charAt(0);
			b2 = (c3 == 'Y') || (c3 == 'y') || (c3 == '1');
		}
		
		return b2;
	}

	/**
	 * A missing attribute passes null to parseInt, which throws. This and any other format error
	 * give 0, so 0 also means "absent" throughout the parsing.
	 */
	private static int getIntAttribute(XmlPullParser xmlParser, String key) {
		int value = 0;
		try {  
			value = Integer.parseInt(xmlParser.getAttributeValue(null, key));
		} catch (Exception ex) {}
		
		return value;
	}
	
	/**
	 * Works like getIntAttribute: missing or malformed values give 0.0.
	 */
	private static float getFloatAttribute(XmlPullParser xmlParser, String key) {
		float value = 0.0f;
		try {  
			value = Float.parseFloat(xmlParser.getAttributeValue(null, key));
		} catch (Exception ex) {}
		
		return value;
	}
	
	/**
	 * Looks up a string resource named "name_" plus the attribute with spaces turned into
	 * underscores, so "Ferris Wheel" looks for name_Ferris_Wheel. If no such resource exists, the
	 * raw attribute text is returned.
	 */
	private String getLocalizedName(XmlPullParser xmlParser, String key) {
		String name = GameDataLoader.getAttribute(xmlParser, key);
		
		// Only spaces are replaced. Any other character that is not allowed in a resource name
		// simply fails the lookup and falls back to the raw text.
		StringBuilder buffer = new StringBuilder("name_" + name.replace(" ", "_"));
		
		// getIdentifier returns 0 when no resource matches, and then the raw name is kept.
		int localId = this.resources.getIdentifier(buffer.toString(), "string", this.app.getPackageName());
		if (localId != 0) name = this.resources.getString(localId);
		
		return name;
	}
	
	/**
	 * Resolves an image or sound attribute to an ID. Four known ".png" prefixes are first mapped
	 * onto the pseudo IDs registered from the archive or assets; failing that, an app resource is
	 * looked up by prefix and the name up to its first dot. The result is 0 when nothing resolves.
	 */
	private int getDrawableId(XmlPullParser xmlParser, String drawablePrefix, String key) {
		String resourceName = xmlParser.getAttributeValue(null, key);

		if (resourceName != null) {
			// An empty value or the literal "0" means "no resource".
			if (resourceName.length() != 0 && resourceName.compareTo("0") != 0) {				
				int len = resourceName.length();
				String path = null;
				
				// Псевдо-идентификация рисунков, расположенных в OBB файле или assets
				if ((len > 4) && resourceName.substring(len - 4, len).equalsIgnoreCase(".png")) {
					// "play_tile_ride_" must be tested before "play_tile_", because ride names
					// also start with the shorter prefix. For example, "play_tile_ride_3.png"
					// becomes "img_playtile_ride/play_tile_ride_3.isb".
					if (resourceName.indexOf("play_tile_ride_") == 0) path = "img_playtile_ride/" + resourceName.substring(0, len - 4) + ".isb";
					else if (resourceName.indexOf("play_tile_") == 0) path = "img_playtile/" + resourceName.substring(0, len - 4) + ".isb";
					else if (resourceName.indexOf("ui_buildicon_") == 0) path = "img_buildicon/" + resourceName.substring(0, len - 4) + ".isb";
					else if (resourceName.indexOf("play_char_") == 0) path = "img_playchar/" + resourceName.substring(0, len - 4) + ".isb";
					
					if (path != null) {
						// Found only if that ".isb" path was registered as an archive entry or
						// asset. Otherwise lookup falls through to the app resources.
						Object obj = this.resourceIds.get(path);
						if (obj != null) {
							// The stored value is boxed, so it is converted back to int through
							// its string form.
							int resourceIndex = Integer.valueOf(obj.toString());
							// Records the ID-to-path link so that resourceNameById can later give
							// the path to open.
							this.resourceNames.put(resourceIndex, path);
							return resourceIndex;
						}
					}
				}

				// Иначе ищем ресурс приложения по имени без расширения
				resourceName = (drawablePrefix) + resourceName.substring(0, resourceName.indexOf(".") < 0 ?  resourceName.length() : resourceName.indexOf("."));

				// With a null type, getIdentifier reads the type from the "drawable/" or "raw/"
				// prefix, so "icon_a.png" under the drawable prefix looks up drawable/icon_a.
				int resourceId = this.resources.getIdentifier(resourceName, null, this.app.getPackageName());
				// A failed lookup is logged and returns 0.
				if (resourceId != 0) return resourceId;
				else Log.e("ThemePark", "getAttrResourdeId. " + key + " " + resourceName + ".");

			}
		}
		
		// Callers treat 0 as "no resource" (for example, iconId > 0 checks).
		return 0;
	}
	
	// ****************************************************************************************************
	public final String formatDuration(int seconds) {
		// Splits the seconds into whole hours, the minutes left over and the seconds left over.
		// For 3725 seconds: 62 minutes, 1 hour, 2 minutes, and 3725 − 3720 = 5 seconds.
		int minutes = seconds / 60;

		String hours = "";
		int hours1 = minutes / 60;		
		int minutes1 = minutes % 60;

		// This many seconds are covered by the hour and minute parts; subtracting it from the
		// input gives the seconds remainder.
		int seconds2 = (hours1 * 3600 + minutes1 * 60);

		// Counts above 1 use the plural text with [time] replaced; exactly 1 uses the singular
		// text as it stands, with no number put in.
		if (hours1 > 1) hours = this.hoursText.replace("[time]", (hours1 + ""));
		else if (hours1 == 1) hours = this.hourText;
		
		// Parts are joined with single spaces only when an earlier part exists. 3725 gives the
		// hour text, then "2" in the minutes text, then "5" in the seconds text.
		if (minutes1 > 1) {
			if (hours.length() > 0) hours = hours + " ";
			hours = hours + (this.minutesText.replace("[time]", (minutes1 + "")));
		} else if (minutes1 == 1) {
			if (hours.length() > 0) hours = hours + " ";
			hours = hours + this.minuteText;
		}

		// The seconds part always uses secondText with the number put in, even for 1. An input of
		// 0 or less gives "".
		seconds2 = seconds - seconds2;
		if (seconds2 > 0) {
			if (hours.length() > 0) hours = hours + " ";
			hours = hours + (this.secondText.replace("[time]", (seconds2 + "")));
		}
		
		// The result is "" for any input under one second.
		return hours;
	}
	
	/**
	 * Gives the LevelInfo stored for a positive level. Level 0 is refused because index 0 holds
	 * only a placeholder.
	 */
	public final LevelInfo getLevelInfo(int level) {
		// Out-of-range levels give null. A level in a gap gives an empty placeholder rather than
		// null.
		if ((level > 0) && (level < this.levels.size())) return (LevelInfo)this.levels.get(level);
		
		return null;
	}

	/**
	 * Gives the SmileInfo for a level. Gaps and index 0 give null, because parseSmileRecord pads
	 * with null.
	 */
	public final SmileInfo getSmileInfo(int level) {
		// Only the upper bound is checked here.
		if (level < this.smileLevels.size()) return (SmileInfo)this.smileLevels.get(level);
		
		return null;
	}
	
	/**
	 * Finds the area of the expansion whose theme mask has bit forObject1 set and whose level
	 * equals forLevel1. The first match in file order wins.
	 */
	public final boolean getExpandRect(int forObject1, int forLevel1, Rect rect) {
		// The rect is emptied first, so a false result always leaves it empty.
		rect.setEmpty();
		
		for (HitArea item : (ArrayList<HitArea>)this.fieldExpands) {
			// Ищем данные только на нужный уровень
			if (ParkUtils.isBitSet(item.themeMask, forObject1) && (item.expandLevel == forLevel1)) {
				// The area is copied into the caller's Rect, so the stored HitArea is not shared.
				rect.set(item.area);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Writes the highest expansion level available for the theme bit forObject, together with that
	 * expansion's right and bottom edges, into params. With no match, all three values are 0.
	 */
	public final void putExpandLimits(int forObject, Bundle params) {
		int level = 0;
		int x = 0;
		int y = 0;

		// Entries are skipped only when their level is lower than the best so far, so among equal
		// top levels the last one in file order sets x and y.
		for (HitArea item : (ArrayList<HitArea>)this.fieldExpands) {
			// Берем расширение с наибольшим уровнем
			if (!ParkUtils.isBitSet(item.themeMask, forObject) || (level > item.expandLevel)) continue;
			
			level = item.expandLevel;
			x = item.area.right;
			y = item.area.bottom;
		}

		// Заполнение переданных параметров полученными данными
		params.putInt("limit_expand", level);
		// limit_x and limit_y come from area.right and area.bottom, which are the EndX and EndY of
		// the chosen expansion.
		params.putInt("limit_x", x);
		params.putInt("limit_y", y);
	}
	
	/**
	 * Linear search in file order. The first expansion whose Objectcode matches is returned, or
	 * null if none does.
	 */
	public final HitArea findExpandByCode(int code) {
		for (HitArea expand: (ArrayList<HitArea>)this.fieldExpands) {
			if (expand.objectCode == code) return expand;
		}
		
		return null;
	}

	/**
	 * Returns firstCharacterCode plus ParkUtils.nextRandom(count), which is a character code and
	 * not a count. It gives 0 when no characters were loaded.
	 */
	public final int getCharacterCount() {
		int count = this.characters.size();
		if (count > 0) {
			int firstCode = this.firstCharacterCode;			
			// The offset is added to the first code, which assumes character codes follow each
			// other.
			int randValue = ParkUtils.nextRandom(count);
			
			int code = firstCode + randValue;
			return code;
		}
		
		return 0;
	}
	

	// ****************************************************************************************************
	public final void recycleBitmaps(boolean forceClean) {
		// Becomes true only when an attraction icon's bitmap is cleared; cash product icons do not
		// set it.
		boolean wasRecycle = false;
		// Held for the whole walk, so other threads cannot change gameObjects while icons are
		// released.
		synchronized (this.lock) {
			for (Attraction entry : (Collection<Attraction>)this.gameObjects.values()) {
				// The inUse mark is cleared on every pass. It must be set again before the next
				// pass for the icon to count as in use.
				if (entry.inUse) {
					entry.inUse = false;
					// With forceClean, icons marked in use are kept. Without it, the loop goes on
					// and releases them too.
					if (forceClean) continue;
				}

				// Only the icon sprite is touched here; mainSprite and extraSprite are left to the
				// other two methods.
				if ((entry.iconSprite != null) && (entry.iconSprite.hasBitmap())) { 
					entry.iconSprite.setBitmap((Bitmap)null);
					wasRecycle = true;
				}
			}

			// Значки товаров за реальные деньги освобождаем только без флага
			if (!forceClean) {
				// Cash product icons are released only when forceClean is false, and they do not
				// count toward the gc request.
				for (ItemData entry1 : (Collection<ItemData>)this.cashProducts.values()) {
					if ((entry1.iconSprite != null) && (entry1.iconSprite.hasBitmap())) entry1.iconSprite.setBitmap((Bitmap)null);
				}
			}
		}
		
		// Garbage collection is requested only after at least one attraction icon was released.
		if (wasRecycle) System.gc();
	}
	
	/**
	 * Drops the main and extra sprites of every game object, whether or not it is in use, and
	 * clears the application's memory flags afterwards.
	 */
	public final void releaseAllBitmaps() {
		synchronized (this.lock) {
			for (Attraction entry1 : (Collection<Attraction>)this.gameObjects.values()) {
				if (entry1.mainSprite != null) {
					entry1.mainSprite.setBitmap((Bitmap)null);
					entry1.mainSprite = null;
				}
				
				if (entry1.extraSprite != null) {
					entry1.extraSprite.setBitmap((Bitmap)null);
					entry1.extraSprite = null;
				}
			}
		}

		// The flags are cleared after the sprites have been released.
		this.app.outOfMemory = false;
		this.app.memoryPressure = false;
		
		// Requested every time, unlike in recycleBitmaps.
		System.gc();
	}
	
	/**
	 * A mark-and-sweep pass over main and extra sprites. Objects marked in use are spared and
	 * unmarked; unmarked objects lose both sprites. It returns true if any sprite was dropped.
	 */
	public final boolean recycleUnusedBitmaps() {
		boolean wasRecycle = false;
		synchronized (this.lock) {
			for (Attraction entry : (Collection<Attraction>)this.gameObjects.values()) {
				// A sprite therefore survives only while something sets inUse again between two
				// calls.
				if (entry.inUse) {
					entry.inUse = false;
					// Marked objects keep their sprites for this pass.
					continue;
				}

				// The sprite reference is set to null after its bitmap is cleared, so a new sprite
				// has to be created before the next use.
				if (entry.mainSprite != null) {
					entry.mainSprite.setBitmap((Bitmap)null);
					entry.mainSprite = null; 
					wasRecycle = true;
				}
				
				if (entry.extraSprite != null) {
					entry.extraSprite.setBitmap((Bitmap)null);
					entry.extraSprite = null; 
					wasRecycle = true;
				}
			}
		}
		
		return wasRecycle;
	}
	

	// ****************************************************************************************************
	// Подбирает вариант дороги по соседним дорогам вокруг клетки
	public final Attraction findRoadTileAround(FieldManager fieldManager, Attraction currentItem, PlacedItem referenceItem, int forTileX, int forTileY) {		
		// Probes the four neighbour cells one tile size away, using the current road's tile width
		// and height. Example: with width 2 at x 10, the east probe is at x 12.
		PlacedItem forItem = fieldManager.findItemAt(forTileX + currentItem.tileWidth, forTileY);
		Attraction forItemType = null;
		// A neighbour counts as a link only if it exists, is not referenceItem, and its type is a
		// road (100500). This lets a piece being moved or replaced ignore itself.
		boolean forEast = (forItem != null) && (forItem != referenceItem) && ((forItemType = forItem.getType()) != null) && forItemType.category == 100500;

		forItem = fieldManager.findItemAt(forTileX, forTileY + currentItem.tileHeight);
		boolean forSouth = (forItem != null) && (forItem != referenceItem) && ((forItemType = forItem.getType()) != null) && forItemType.category == 100500;

		forItem = fieldManager.findItemAt(forTileX - currentItem.tileWidth, forTileY);
		boolean forWest = (forItem != null) && (forItem != referenceItem) && ((forItemType = forItem.getType()) != null) && forItemType.category == 100500;

		forItem = fieldManager.findItemAt(forTileX, forTileY - currentItem.tileHeight);
		boolean forNorth = (forItem != null) && (forItem != referenceItem) && ((forItemType = forItem.getType()) != null) && forItemType.category == 100500;

		// The variant is chosen from the current road's own row, so the road style is kept.
		return this.findRoadTileByLinks(currentItem.roadRowIndex, forEast, forSouth, forWest, forNorth);
	}
	

	// ****************************************************************************************************
	// Подбирает вариант дороги без соединения в сторону второго объекта
	public final Attraction findRoadTileBetween(PlacedItem referenceItem, PlacedItem sourceItem) {
		// Both items must be present, and the reference item must be a road. Otherwise there is no
		// variant to give.
		if ((referenceItem == null) || (sourceItem == null)) return null;

		Attraction theItemType = referenceItem.getType();
		// Only roads have a roadRowIndex and direction flags to match.
		if ((theItemType == null) || (theItemType.category != 100500)) return null;

		// Текущие соединения с соседями
		boolean forEast = referenceItem.getNeighbour(0) != null;
		// Neighbour indices 0 to 3 are read as east, south, west and north, in the order
		// findRoadTileByLinks takes them.
		boolean forSouth = referenceItem.getNeighbour(1) != null;
		boolean forWest = referenceItem.getNeighbour(2) != null;
		boolean forNorth = referenceItem.getNeighbour(3) != null;

		// sourceItem must sit exactly one tile away in one of the four directions. That single
		// link is removed, and any other position returns null.
		if ((referenceItem.x + theItemType.tileWidth == sourceItem.x) && (referenceItem.y == sourceItem.y)) forEast = false;
		else if ((referenceItem.x == sourceItem.x) && (referenceItem.y + theItemType.tileHeight == sourceItem.y)) forSouth = false;
		else if ((referenceItem.x - theItemType.tileWidth == sourceItem.x) && (referenceItem.y == sourceItem.y)) forWest = false;
		else if ((referenceItem.x == sourceItem.x) && (referenceItem.y - theItemType.tileHeight == sourceItem.y)) forNorth = false;
		else return null;

		// The link set left over is normalised and matched in the reference road's row.
		return findRoadTileByLinks(theItemType.roadRowIndex, forEast, forSouth, forWest, forNorth);
	}
	
	// Подбирает вариант дороги с соединением в сторону указанной клетки и без соединения в сторону второго объекта
	public final Attraction findRoadTileAt(PlacedItem fromItem, PlacedItem betweenItem, int forTileX, int forTileY) {
		// Only a road can be re-fitted. A null item or a non-road gives null.
		if (fromItem == null) return null;
		
		Attraction fromType = fromItem.getType();
		if ((fromType == null) || (fromType.category != 100500)) return null;
		
		// Текущие соединения с соседями
		boolean toEast = fromItem.getNeighbour(0) != null;
		// Starts from the road's present connections, read in east, south, west, north order.
		boolean toSouth = fromItem.getNeighbour(1) != null;
		boolean toWest = fromItem.getNeighbour(2) != null;
		boolean toNorth = fromItem.getNeighbour(3) != null;
		
		// Records whether a link toward betweenItem was removed. That alone is enough to return a
		// variant even if the target cell is not adjacent.
		boolean isOk = false;
		// betweenItem is optional. When it is not adjacent, no link is removed.
		if (betweenItem != null) {
			// Убираем соединение в сторону второго объекта
			if ((fromItem.x + fromType.tileWidth == betweenItem.x) && (fromItem.y == betweenItem.y)) { toEast = false; isOk = true; }
			else if ((fromItem.x == betweenItem.x) && (fromItem.y + fromType.tileHeight == betweenItem.y)) { toSouth = false; isOk = true; }
			else if ((fromItem.x - fromType.tileWidth == betweenItem.x) && (fromItem.y == betweenItem.y)) { toWest = false; isOk = true; }
			else if ((fromItem.x == betweenItem.x) && (fromItem.y - fromType.tileHeight == betweenItem.y)) { toNorth = false; isOk = true; }
		}
		
		// Добавляем соединение в сторону указанной клетки
		if ((fromItem.x + fromType.tileWidth == forTileX) && (fromItem.y == forTileY)) toEast = true;
		else if ((fromItem.x == forTileX) && (fromItem.y + fromType.tileHeight == forTileY)) toSouth = true;
		else if ((fromItem.x - fromType.tileWidth == forTileX) && (fromItem.y == forTileY)) toWest = true;
		else if ((fromItem.x == forTileX) && (fromItem.y - fromType.tileHeight == forTileY)) toNorth = true;
		else { 
			// Returns null only when the target cell is not adjacent and no link was removed.
			if (!isOk) return null; 
		}

		// The new link set is normalised and matched in the same road row.
		return findRoadTileByLinks(fromType.roadRowIndex, toEast, toSouth, toWest, toNorth);
	}
	
	// Возвращает код первой дороги из того же ряда, у которой есть значок
	public final int getFirstPurchasableCode(Attraction item) {
		// The item must be a road, because roadRowIndex is valid only for roads.
		int rowId = item.roadRowIndex;
		// Roads in a row keep file order, so "first" means first listed in game_object_android.
		ArrayList<Attraction> s = (ArrayList<Attraction>)this.roadRows.get(rowId);
			
		if (s != null) {
			for (Attraction s0 : s) {
				// Returns the first road in the row that has an icon. This gives 0 when none does.
				if (s0.iconId > 0) return s0.code;
			}
		}
		
		return 0;
	}
	

	// ****************************************************************************************************
	private Attraction findRoadTileByLinks(int rowId, boolean toEast, boolean toSouth, boolean toWest, boolean toNorth) {
		// Тупик заменяем прямой дорогой, отсутствие соединений - перекрестком
		if (toEast && !toSouth && !toWest && !toNorth) toWest = true;
		// A dead end becomes a straight piece: a lone link gets its opposite, so only-south
		// becomes south plus north. This matches the east-only case just above.
		if (!toEast && toSouth && !toWest && !toNorth) toNorth = true;
		if (!toEast && !toSouth && toWest && !toNorth) toEast = true;
		if (!toEast && !toSouth && !toWest && toNorth) toSouth = true;
		// No links at all selects the four-way crossing.
		if (!toEast && !toSouth && !toWest && !toNorth) { toEast = toSouth = toWest = toNorth = true; };

		// Находим запись в списке
		ArrayList rows = (ArrayList)this.roadRows.get(rowId);
		// Only the given row is searched, so each row needs its own variants.
		if (rows != null) {
			for (int ii = 0; ii < rows.size(); ii++) {
				Attraction item = (Attraction)rows.get(ii);
				// All four flags must match exactly. The first such road in file order is
				// returned; null means the row has no piece of that shape.
				if (item.roadEast == toEast && item.roadSouth == toSouth && item.roadWest == toWest && item.roadNorth == toNorth) return item;
			}
		}
		
		return null;
	}
}
