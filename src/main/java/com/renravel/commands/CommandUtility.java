/*
 * Builds the table that maps command names to the command classes that handle them. Each name has
 * the form of a group name ending in Command, a dot, and a method name, such as CacheCommand.load.
 * Each value is a class implementing Executable, not an instance. The table is built anew on each
 * call, so a caller may add, replace or remove entries in its copy without affecting any other
 * caller.
 */
package com.renravel.commands;

import com.renravel.commands.ad.GetAdConfig;
import com.renravel.commands.ad.OpenAdLink;
import com.renravel.commands.cache.HasKey;
import com.renravel.commands.cache.Load;
import com.renravel.commands.cache.Remove;
import com.renravel.commands.cache.Save;
import com.renravel.commands.cloudsearch.GetItem;
import com.renravel.commands.cloudsearch.GetItemByDigest;
import com.renravel.commands.cloudsearch.Search;
import com.renravel.commands.data.GetItemByAppUniqueKey;
import com.renravel.commands.data.GetItemsByTag;
import com.renravel.commands.data.GetRootItem;
import com.renravel.commands.format.FormatDate;
import com.renravel.commands.location.GetLocation;
import com.renravel.commands.nativeui.Back;
import com.renravel.commands.nativeui.Metric;
import com.renravel.commands.nativeui.NavigateTo;
import com.renravel.commands.nativeui.OpenAppGallery;
import com.renravel.commands.nativeui.OpenInternalLink;
import com.renravel.commands.nativeui.Share;
import com.renravel.commands.nativeui.ShowPhoto;
import com.renravel.commands.nativeui.ViewUpdated;
import com.renravel.commands.saveditem.GetSavedItem;
import com.renravel.commands.saveditem.GetSavedItemByDigest;
import com.renravel.commands.saveditem.GetSavedItems;
import com.renravel.commands.saveditem.IsSavedItem;
import com.renravel.commands.saveditem.RemoveSavedItem;
import com.renravel.commands.saveditem.SaveItem;
import com.renravel.commands.saveditem.SaveItemInternal;
import com.renravel.commands.saveditem.SaveItemWithDigest;
import com.renravel.commands.saveditem.SaveItemWithDigestInternal;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility command class for adding all supported commands to WebPlayer
 * 
 */
public class CommandUtility {

	/**
	 * Gets the entire list of possible commands based on this class
	 */
	public static Map<String, Class<? extends Executable>> getRenravelDefaults() {
		// A HashMap keeps no insertion order, so the grouping below exists only in the source.
		// Lookups are by the exact, case-sensitive name.
		Map<String, Class<? extends Executable>> commands = new HashMap<String, Class<? extends Executable>>();

		// Ad commands
		commands.put("AdCommand.getAdConfig", GetAdConfig.class);
		commands.put("AdCommand.openAdLink", OpenAdLink.class);
		
		// Cache commands
		commands.put("CacheCommand.hasKey", HasKey.class);
		// Every key in this method is distinct. A second put with an existing key would silently
		// replace the earlier class.
		commands.put("CacheCommand.load", Load.class);
		commands.put("CacheCommand.remove", Remove.class);
		commands.put("CacheCommand.save", Save.class);
		
		// CloudSearch commands
		commands.put("CloudSearchCommand.getItem", GetItem.class);
		// The simple names GetItem and GetItemByDigest refer here to the imported classes from the
		// cloudsearch package.
		commands.put("CloudSearchCommand.getItemByDigest", GetItemByDigest.class);
		commands.put("CloudSearchCommand.search", Search.class);
		
		// Data commands
		commands.put("DataCommand.getItem", com.renravel.commands.data.GetItem.class);
		commands.put("DataCommand.getItemByAppUniqueKey", GetItemByAppUniqueKey.class);
		// This is the same name clash as DataCommand.getItem above, resolved the same way.
		commands.put("DataCommand.getItemByDigest", com.renravel.commands.data.GetItemByDigest.class);
		commands.put("DataCommand.getItemsByTag", GetItemsByTag.class);
		commands.put("DataCommand.getRootItem", GetRootItem.class);
		
		// Format commands
		commands.put("FormatCommand.formatDate", FormatDate.class);
		
		// Location commands
		commands.put("LocationCommand.getLocation", GetLocation.class);
		
		// UI commands
		commands.put("NativeUICommand.back", Back.class);
		// The NativeUICommand group registers eight names, each mapped to its own class in the
		// nativeui package.
		commands.put("NativeUICommand.metric", Metric.class);
		commands.put("NativeUICommand.navigateTo", NavigateTo.class);
		commands.put("NativeUICommand.openAppGallery", OpenAppGallery.class);
		commands.put("NativeUICommand.openInternalLink", OpenInternalLink.class);
		commands.put("NativeUICommand.share", Share.class);
		commands.put("NativeUICommand.showPhoto", ShowPhoto.class);
		commands.put("NativeUICommand.viewUpdated", ViewUpdated.class);
		
		// Saved item commands
		commands.put("SavedItemCommand.getSavedItem", GetSavedItem.class);
		// The saved item group is the largest, with nine names. The save variants are separate
		// classes, each with its own key.
		commands.put("SavedItemCommand.getSavedItemByDigest", GetSavedItemByDigest.class);
		commands.put("SavedItemCommand.getSavedItems", GetSavedItems.class);
		commands.put("SavedItemCommand.isSavedItem", IsSavedItem.class);
		commands.put("SavedItemCommand.removeSavedItem", RemoveSavedItem.class);
		commands.put("SavedItemCommand.saveItem", SaveItem.class);
		commands.put("SavedItemCommand.saveItemInternal", SaveItemInternal.class);
		commands.put("SavedItemCommand.saveItemWithDigest", SaveItemWithDigest.class);
		commands.put("SavedItemCommand.saveItemWithDigestInternal", SaveItemWithDigestInternal.class);
		
		// The result holds 33 entries in total: 2 ad, 4 cache, 3 CloudSearch, 5 data, 1 format, 1
		// location, 8 UI and 9 saved item commands.
		return commands;
	}
}
