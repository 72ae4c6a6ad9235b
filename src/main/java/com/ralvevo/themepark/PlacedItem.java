/*
 * Represents one object placed on the park grid: its tile position, facing, a footprint taken from
 * its Attraction type, and absolute end times for construction, collecting, stealing and
 * maintenance. fromJson and toJson convert it to and from its saved JSON form. They write optional
 * fields only when positive, so a round trip restores the same timers. Items whose type is
 * category 100500 or has an exit door also get a visitor queue and a reservation list. Neighbour
 * links on four sides are set by other code and read by RoadLink. compareTo orders items by the
 * diagonal of their far corner.
 */
package com.ralvevo.themepark;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlacedItem implements Comparable {
	public int x = 0;
	public int y = 0;
	public int direction = 0;
	public int display = -1;
	public boolean reservationsDirty = false;
	public boolean flagged = false;
	private int width = 1;
	private int height = 1;
	private int visitorCount = 0;
	private int slotNumber = 0;
	private int helpPlayerId = 0;
	private String helpPlayerName = null;
	private long helpPhotoUid = 0L;
	private long helpFacebookId = 0L;
	private long constructEnd = 0L;
	private long collectEnd = 0L;
	private long collectStealEnd = 0L;
	private long maintenanceEnd = 0L;
	/**
	 * Remaining durability in seconds, exposed in milliseconds by getRemainingMillis.
	 */
	private int remainingSeconds = 0;
	private Attraction type = null;
	public SaveData stateData = null;
	/**
	 * Indexed by side 0 to 3 (north, east, south, west) through setNeighbour and getNeighbour.
	 */
	private PlacedItem neighbourNorth = null;
	private PlacedItem neighbourEast = null;
	private PlacedItem neighbourSouth = null;
	private PlacedItem neighbourWest = null;
	/**
	 * Both stay null unless create gives the item a queue. Visitor methods then do nothing, but
	 * findReservation and getReservedDirection lock the list and so must be called only on items
	 * that have one.
	 */
	private ObjectList queue = null;
	private LinkedList reservations = null;
	private int[] reservedSlots = null;
	
	/**
	 * Has no type, so type-dependent getters return -1 or null and toJson cannot be used on it.
	 */
	public static PlacedItem createEmpty() {
		PlacedItem item = new PlacedItem();
		item.setPosition(0, 0);
		return item;
	}
	
	/**
	 * Returns null for a null type. The footprint is copied from the type at creation, so a later
	 * setType does not change width or height.
	 */
	public static PlacedItem create(Attraction type, int x, int y) {
		if (type == null) {
			return null;
		}
		
		PlacedItem item = new PlacedItem();
		item.x = x;
		item.y = y;
		item.type = type;
		item.width = type.tileWidth;
		item.height = type.tileHeight;
		
		// Queue-holding items are category 100500 or types with both exit door coordinates set.
		if ((item.type.category == 100500) || ((item.type.doorOutX != -1) && (item.type.doorOutY != -1))) {
			item.queue = new ObjectList();
			item.reservations = new LinkedList();
		}
		
		return item;
	}
	
	/**
	 * An unknown code gives a null type, so create returns null and the entry is dropped. Missing
	 * keys read as 0 or empty, which leaves those fields unset.
	 */
	public static PlacedItem fromJson(JSONObject json, GameDataLoader loader) {
		if (json == null) {
			return null;
		}
		
		int code = json.optInt("code");
		int posX = json.optInt("x");
		int posY = json.optInt("y");
		PlacedItem item = create((Attraction) loader.gameObjects.get(Integer.valueOf(code)), posX, posY);
		
		if (item != null) {
			item.setDirection(json.optInt("dir"));
			item.slotNumber = json.optInt("operating_slot_number");
			item.setHelpPlayer(json.optInt("friend_help_player_id"), json.optString("friend_help_player_name"), json.optLong("friend_help_player_photo_uid"), json.optLong("friend_help_player_facebook_id"));
			
			// Saved times are absolute end times. Passing 0 seconds stores them unchanged, and a
			// zero or missing value leaves the timer inactive.
			long time = json.optLong("time_construct");
			if (time > 0L) {
				item.startConstruct(time, 0);
			}
			time = json.optLong("time_collect");
			if (time > 0L) {
				item.startCollect(time, 0);
			}
			time = json.optLong("time_collect_steal");
			if (time > 0L) {
				item.startCollectSteal(time, 0);
			}
			time = json.optLong("time_maintenance");
			if (time > 0L) {
				item.startMaintenance(time, 0);
			}
			int durationLeft = json.optInt("duration_left_seconds");
			if (durationLeft > 0) {
				item.remainingSeconds = durationLeft;
			}
		
		}
		
		return item;
	}
	
	/**
	 * Requires a non-null type. Fields at zero are omitted and read back as zero by fromJson.
	 */
	public static void toJson(PlacedItem item, JSONArray array) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("code", item.type.code);
		object.put("x", item.x);
		object.put("y", item.y);
		object.put("dir", item.direction);
		
		if (item.slotNumber > 0) {
			object.put("operating_slot_number", item.slotNumber);
		}
		
		if (item.helpPlayerId > 0) {
			object.put("friend_help_player_id", item.helpPlayerId);
			object.put("friend_help_player_name", item.helpPlayerName);
			object.put("friend_help_player_photo_uid", item.helpPhotoUid);
			object.put("friend_help_player_facebook_id", item.helpFacebookId);
		}
		
		if (item.constructEnd > 0L) {
			object.put("time_construct", item.constructEnd);
		}
		if (item.collectEnd > 0L) {
			object.put("time_collect", item.collectEnd);
		}
		if (item.collectStealEnd > 0L) {
			object.put("time_collect_steal", item.collectStealEnd);
		}
		if (item.maintenanceEnd > 0L) {
			object.put("time_maintenance", item.maintenanceEnd);
		}
		if (item.remainingSeconds > 0) {
			object.put("duration_left_seconds", item.remainingSeconds);
		}
		
		array.put(object);
	}
	
	public final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}
	
	public final int getDirection() {
		return direction;
	}
	
	/**
	 * A negative argument rotates one step, wrapping 3 to 0. Values of 4 or more are ignored.
	 * Either way the resulting direction is returned.
	 */
	public final int setDirection(int newDirection) {
		if (newDirection < 0) {
			direction = ((direction + 1) % 4);
		} else if (newDirection < 4) {
			direction = newDirection;
		}
		return direction;
	}
	
	/**
	 * Maps a pair of open sides to a door coordinate of the type. North+south and north+west use
	 * the entrance, east+south and east+west the exit, with X and Y swapped for the west pairings.
	 * The chosen value is then turned to match the item's direction. Any other side combination,
	 * or a door coordinate of -1, gives -1.
	 */
	public final int getSideIndex(boolean north, boolean east, boolean south, boolean west) {
		int k = 0;
		int i = -1;
		int j = i;
		if (type != null) {
			if ((north) && (!east) && (south) && (!west)) {
				i = type.doorInX;
				k = type.doorInY;
				j = i;
			} else if ((north) && (!east) && (!south) && (west)) {
				i = type.doorInY;
				k = type.doorInX;
				j = i;
			} else if ((!north) && (east) && (south) && (!west)) {
				i = type.doorOutX;
				k = type.doorOutY;
				j = i;
			} else if ((!north) && (east) && (!south) && (west)) {
				i = type.doorOutY;
				k = type.doorOutX;
				j = i;
			} else {
				j = -1;
			}
			
			// Example: doorInX 1, doorInY 0, tileHeight 3, north+south open, direction 2 gives 3 -
			// 1 - 1 = 1.
			if ((j != -1) && (k != -1)) {
				if (direction == 0) {
					return i;
				}
				if (direction == 1) {
					return k;
				}
				if (direction == 2) {
					return type.tileHeight - 1 - i;
				}
				if (direction == 3) {
					return type.tileHeight - 1 - k;
				}
				return -1;
			}
		}
		return -1;
	}
	
	public final int getVisitorCount() {
		return visitorCount;
	}
	
	public final int setVisitorCount(int count) {
		visitorCount = count;
		return visitorCount;
	}
	
	/**
	 * slotNumber counts from 1. Zero or out of range yields null.
	 */
	public final ItemPart getOperatingSlot() {
		int i = slotNumber - 1;
		if ((type != null) && (type.operatingSlots != null) && (i >= 0) && (i < type.operatingSlots.size())) {
			return (ItemPart) type.operatingSlots.get(i);
		}
		return null;
	}
	
	/**
	 * Returns the slot only when the type has exactly one.
	 */
	public final ItemPart getOnlySlot() {
		if ((type != null) && (type.operatingSlots != null) && (type.operatingSlots.size() == 1)) {
			return (ItemPart) type.operatingSlots.get(0);
		}
		return null;
	}
	
	public final void setSlotNumber(int number) {
		slotNumber = number;
	}
	
	public final int getHelpPlayerId() {
		return helpPlayerId;
	}
	
	public final String getHelpPlayerName() {
		return helpPlayerName;
	}
	
	public final long getHelpPhotoUid() {
		return helpPhotoUid;
	}
	
	public final long getHelpFacebookId() {
		return helpFacebookId;
	}
	
	public final void setHelpPlayer(int playerId, String playerName, long photoUid, long facebookId) {
		helpPlayerId = playerId;
		helpPlayerName = playerName;
		helpPhotoUid = photoUid;
		helpFacebookId = facebookId;
	}
	
	public final long getConstructEnd() {
		return constructEnd;
	}
	
	public final void clearConstructEnd() {
		constructEnd = 0L;
	}
	
	/**
	 * A time of 0 means now. The end is time plus seconds * 1000, so startConstruct(0, 60) at
	 * 1,000,000 ms stores 1,060,000. The multiplication is done in int, so seconds above 2,147,483
	 * wrap.
	 */
	public final void startConstruct(long time, int seconds) {
		if (time == 0L) {
			time = System.currentTimeMillis();
		}
		constructEnd = (seconds * 1000 + time);
	}
	
	public final long getCollectEnd() {
		return collectEnd;
	}
	
	public final void clearCollectEnd() {
		collectEnd = 0L;
	}
	
	/**
	 * Same rule as startConstruct: 0 means now, and the end time is time plus seconds in
	 * milliseconds.
	 */
	public final void startCollect(long time, int seconds) {
		if (time == 0L) {
			time = System.currentTimeMillis();
		}
		collectEnd = (seconds * 1000 + time);
	}
	
	public final long getCollectStealEnd() {
		return collectStealEnd;
	}
	
	public final void clearCollectStealEnd() {
		collectStealEnd = 0L;
	}
	
	/**
	 * Same rule as startConstruct, applied to the steal timer.
	 */
	public final void startCollectSteal(long time, int seconds) {
		if (time == 0L) {
			time = System.currentTimeMillis();
		}
		collectStealEnd = (seconds * 1000 + time);
	}
	
	public final long getMaintenanceEnd() {
		return maintenanceEnd;
	}
	
	public final void clearMaintenanceEnd() {
		maintenanceEnd = 0L;
	}
	
	/**
	 * Same rule as startConstruct, applied to the maintenance timer.
	 */
	public final void startMaintenance(long time, int seconds) {
		if (time == 0L) {
			time = System.currentTimeMillis();
		}
		maintenanceEnd = (seconds * 1000 + time);
	}
	
	/**
	 * Multiplies in long, so large values do not overflow.
	 */
	public final long getRemainingMillis() {
		return remainingSeconds * 1000L;
	}
	
	public final void resetDuration() {
		if (type != null) {
			// durableZeroTime is in minutes: 30 gives 1800 seconds.
			remainingSeconds = (type.durableZeroTime * 60);
		}
	}
	
	/**
	 * Clamps at zero: 100 remaining minus 150 leaves 0.
	 */
	public final void reduceDuration(int seconds) {
		if (remainingSeconds <= seconds) {
			remainingSeconds = 0;
		} else {
			remainingSeconds -= seconds;
		}
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final void setType(Attraction newType) {
		type = newType;
	}
	
	public final Attraction getType() {
		return type;
	}
	
	/**
	 * Only StateSprite main sprites are exported, and stateData is created on first use. For
	 * categories 100200 and 100400 the final frame is exported when no collect timer is running or
	 * it has passed. Otherwise the current state is exported with the animate flag.
	 */
	public final void updateAttraction(boolean animate) {
		if (type != null) {
			Sprite sprite = type.mainSprite;
			if ((sprite != null) && ((sprite instanceof StateSprite))) {
				StateSprite stateSprite = (StateSprite) sprite;
				if (stateData == null) {
					stateData = new SaveData();
				}
				if ((type.category == 100200) || (type.category == 100400)) {
					if ((collectEnd <= 0L) || (System.currentTimeMillis() >= collectEnd)) {
						stateSprite.exportFinal(stateData);
						return;
					}
				}
				stateSprite.exportState(stateData, animate);
			}
		}
	}
	
	public final void clearNeighbours() {
		neighbourNorth = null;
		neighbourEast = null;
		neighbourSouth = null;
		neighbourWest = null;
	}
	
	public final void setNeighbour(PlacedItem neighbour, int side) {
		if (side == 0) {
			neighbourNorth = neighbour;
		} else if (side == 1) {
			neighbourEast = neighbour;
		} else if (side == 2) {
			neighbourSouth = neighbour;
		} else if (side == 3) {
			neighbourWest = neighbour;
		}
	}
	
	public final PlacedItem getNeighbour(int side) {
		if (side == 0) {
			return neighbourNorth;
		}
		if (side == 1) {
			return neighbourEast;
		}
		if (side == 2) {
			return neighbourSouth;
		}
		if (side == 3) {
			return neighbourWest;
		}
		return null;
	}
	
	/**
	 * Returns false when the item has no queue, so the caller knows the visitor was not taken.
	 */
	public final boolean addVisitor(RoadLink visitor) {
		if (queue != null) {
			queue.add(visitor);
			return true;
		}
		return false;
	}
	
	public final void removeVisitor(RoadLink visitor) {
		if (queue != null) {
			queue.remove(visitor);
		}
	}
	
	public final int getPendingCount() {
		if (queue != null) {
			return queue.getPendingCount();
		}
		return 0;
	}
	
	public final int getServedCount() {
		if (queue != null) {
			return queue.getCount();
		}
		return 0;
	}
	
	public final ObjectList getQueueState() {
		return queue;
	}
	
	/**
	 * Silently ignored when the item has no reservation list, or the target is null or has no
	 * type. Targets of category 100500 are accepted in any direction and marked special. Other
	 * targets facing 2 or 3 are rejected.
	 */
	public final void addReservation(int resX, int resY, int slot, PlacedItem target) {
		if ((reservations == null) || (target == null)) {
			return;
		}
		if (target.type == null) {
			return;
		}
		
		boolean special = false;
		if (target.type.category == 100500) {
			special = true;
		} else {
			if ((target.direction == 2) || (target.direction == 3)) {
				return;
			}
		}
		
		Reservation reservation = new Reservation(this);
		reservation.x = resX;
		reservation.y = resY;
		reservation.slot = slot;
		reservation.target = target;
		reservation.isSpecial = special;
		
		synchronized (reservations) {
			reservations.add(reservation);
		}
		
	}
	
	/**
	 * Also resets reservationsDirty, under the same lock.
	 */
	public final void clearReservations() {
		if (reservations != null) {
			synchronized (reservations) {
				reservations.clear();
				reservationsDirty = false;
			}
		}
	}
	
	/**
	 * Returns the target of the first reservation matching tile and slot, or null if none matches.
	 */
	public final PlacedItem findReservation(int resX, int resY, int slot) {
		synchronized (reservations) {
			Iterator iterator = reservations.iterator();
			do {
				if (!iterator.hasNext()) {
					return null;
				}
				
				Reservation reservation = (Reservation) iterator.next();
				if ((reservation.x != resX) || (reservation.y != resY) || (reservation.slot != slot)) {
					continue;
				}
				
				PlacedItem target = reservation.target;
				return target;
			} while (true);
		}
	}
	
	/**
	 * Gathers the slots of reservations at the tile and picks one at random. Only the first four
	 * matches are stored. A pick outside 0 to 3 returns -1, as does no match.
	 */
	public final int getReservedDirection(int resX, int resY) {
		int count = 0;
		int[] candidates = new int[4];
		candidates[0] = -1;
		candidates[1] = -1;
		candidates[2] = -1;
		candidates[3] = -1;
		synchronized (reservations) {
			Iterator iterator = reservations.iterator();
			while (iterator.hasNext()) {
				Reservation reservation = (Reservation) iterator.next();
				if ((reservation.x != resX) || (reservation.y != resY)) {
					continue;
				}
				if (count == 0) {
					candidates[0] = reservation.slot;
				} else if (count == 1) {
					candidates[1] = reservation.slot;
				} else if (count == 2) {
					candidates[2] = reservation.slot;
				} else if (count == 3) {
					candidates[count] = reservation.slot;
				}
				
				count += 1;
			}
		}
		if (count > 0) {
			int pick = ParkUtils.nextRandom(count);
			if (pick == 0) {
				return candidates[0];
			}
			if (pick == 1) {
				return candidates[1];
			}
			if (pick == 2) {
				return candidates[2];
			}
			if (pick == 3) {
				return candidates[3];
			}
		}
		return -1;
	}
	
	public final LinkedList getReservations() {
		return reservations;
	}
	
	/**
	 * Key is (far x + far y) * 65536 + far y, extending x by width when the item is wider and y by
	 * height otherwise. For A at (2,3) 2x1 the key is 7 * 65536 + 3. For B at (1,5) 1x3 it is 9 *
	 * 65536 + 8, so A sorts first.
	 */
	@Override
	public final int compareTo(Object other) {
		PlacedItem otherItem = (PlacedItem) other;
		int i = x;
		int j = y;
		if (width >= height) {
			i += width;
		} else {
			j += height;
		}
		
		int k = otherItem.x;
		int m = otherItem.y;
		if (otherItem.width >= otherItem.height) {
			k += otherItem.width;
		} else {
			m += otherItem.height;
		}
		
		return j + ((i << 16) + (j << 16)) - ((k << 16) + (m << 16) + m);
	}
}
