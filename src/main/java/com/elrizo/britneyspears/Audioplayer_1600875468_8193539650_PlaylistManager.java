/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, taking queued
 * intents one at a time and reporting each outcome as a LocalBroadcastManager broadcast. The
 * current playlist lives in a static field that load and expand replace, SAVE and EXPAND read, and
 * other code reaches through getCurrentPlaylist and setCurrentPlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * helpers can read the state from any ContextWrapper without the service. Cancellation comes
 * through onStartCommand or onDestroy on the main thread, which set flags on the service, the
 * PlaylistFile and the expander; the worker checks these after loading or building. onCreate must
 * run before any broadcast, because it obtains the broadcast manager.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

   public class Audioplayer_1600875468_8193539650_PlaylistManager extends IntentService {
      /**
       * Static, so it outlives a stopped service instance for as long as the process lives; it
       * stays null until a load or expand succeeds or setCurrentPlaylist is called.
       */
      private static Playlist currentPlaylist;
      private LocalBroadcastManager broadcastManager;
      /**
       * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
       * the main thread to decide whether a save is under way.
       */
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
      /**
       * Held in a field, not a local, so onStartCommand and onDestroy can cancel an expansion the
       * worker is building.
       */
      private volatile Playlist.PlaylistExpander expander;
      /**
       * Set only by a CANCEL intent and never cleared within this instance.
       */
      private volatile boolean cancelled;
      /**
       * The file of the load or save in progress, exposed so its state can be set to CANCELLED
       * from the main thread.
       */
      private volatile Playlist.PlaylistFile playlistFile;

      /**
       * A maximum age of 0 turns off the staleness check in loadPlaylist; without the extra,
       * onHandleIntent would use 86400000 ms, one day.
       */
      static Intent createLoadIntent(Context context, String fileName) {
         Intent intent = new Intent("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.action.LOAD", null, context, Audioplayer_1600875468_8193539650_PlaylistManager.class);
         intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", fileName);
         intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
         return intent;
      }

      /**
       * Returns null on staleness, cancellation, failure or I/O error. Only the stale, not-found,
       * failed and I/O-error paths change the status here.
       */
      private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
         Playlist playlist = null;
         // A new PlaylistFile per load, stored in the field before open() so a cancel arriving
         // mid-read can mark it.
         this.playlistFile = new Playlist.PlaylistFile();
         if(this.playlistFile != null) {
            PlaylistStatus errorStatus;
            try {
               // The clock is read before open(), so the age counts from the request rather than
               // from when the load finished. Example: timestamp 1000 and start 5000 give age
               // 4000, which is STALE when the maximum is 3000.
               long age = System.currentTimeMillis();
               this.playlistFile.open(this, fileName);
               // A cancelled load returns null and leaves the status as the caller set it; a failed
               // one is ERROR_LOADING.
               if(!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                  age -= this.playlistFile.timestamp;
                  // A positive maximum age rejects files that are too old or dated in the future
                  if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                     this.setStatus(PlaylistStatus.STALE);
                     return playlist;
                  }

                  // The playlist is read only after the age check passes; AudioService hears
                  // about it from the caller, unless the load was cancelled.
                  playlist = this.playlistFile.read(this);
                  this.setStatus(PlaylistStatus.FRESH);
               } else if(this.playlistFile.isFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }

               return playlist;
            } catch (FileNotFoundException e) {
               errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
               e.printStackTrace();
               errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Both catch branches end here, so any exception from open() or read() leaves a null
            // result with NOT_FOUND or ERROR_LOADING set.
            this.setStatus(errorStatus);
         }

         return playlist;
      }

      /**
       * Every status change goes through here, so the field and the stored preference always hold
       * the same value; it runs on the caller's thread and blocks on the preference write.
       */
      private void setStatus(PlaylistStatus newStatus) {
         this.status = newStatus;
         this.saveStatus("STATUS", newStatus);
      }

      /**
       * The STATUS extra carries the current status name so receivers learn which step failed; the
       * file name and playlist id are added only when known, so receivers must allow for missing
       * extras.
       */
      private void broadcastError(String fileName, String playlistId) {
         Intent intent = new Intent();
         intent.setAction("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.broadcast.ERROR");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.STATUS", this.status.name());
         if(fileName != null) {
            intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", fileName);
         }

         if(playlistId != null) {
            intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", playlistId);
         }

         this.broadcastManager.sendBroadcast(intent);
      }

      static Playlist getCurrentPlaylist() {
         return currentPlaylist;
      }

      public static String getActionPrefix() {
         return "com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.";
      }

      public Audioplayer_1600875468_8193539650_PlaylistManager() {
         super("Audioplayer_1600875468_8193539650_PlaylistManager");
      }

      /**
       * Reads the persisted value, not the field, so it works from any component. With no STATUS
       * key it returns UNKNOWN; the stored text must be a constant name as written by saveStatus,
       * since valueOf throws IllegalArgumentException for any other string.
       */
      static PlaylistStatus getStatus(ContextWrapper wrapper) {
         PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
         SharedPreferences preferences = wrapper.getSharedPreferences("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager", MODE_PRIVATE);
         PlaylistStatus result = defaultStatus;
         if(preferences != null) {
            result = defaultStatus;
            if(preferences.contains("STATUS")) {
               result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
         }

         return result;
      }

      static void setCurrentPlaylist(Playlist playlist) {
         currentPlaylist = playlist;
      }

      /**
       * A null playlist or a null or empty file name skips the write and falls to ERROR_SAVING, as
       * does an IOException from write(). Example: SAVE while no playlist is current sets
       * ERROR_SAVING and broadcasts an error carrying the file name. Only a successful write
       * returns early with SAVED and a PLAYLIST_SAVED broadcast.
       */
      private void savePlaylist(Playlist playlist, String fileName) {
         if(playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if(this.playlistFile == null) {
               return;
            }

            try {
               this.playlistFile.write(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastSaved(fileName);
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }

      /**
       * commit() writes synchronously, so a getStatus call from another component sees the new
       * value as soon as setStatus returns.
       */
      private void saveStatus(String key, PlaylistStatus value) {
         SharedPreferences preferences = this.getSharedPreferences("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager", MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putString(key, value.name());
               editor.commit();
            }
         }

      }

      /**
       * True only for EXPANDING as stored in preferences.
       */
      static boolean isExpanding(ContextWrapper wrapper) {
         boolean result;
         if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
            result = true;
         } else {
            result = false;
         }

         return result;
      }

      /**
       * True for LOADING or EXPANDING as stored in preferences.
       */
      static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
         PlaylistStatus current = getStatus(wrapper);
         boolean result;
         if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
            result = false;
         } else {
            result = true;
         }

         return result;
      }

      /**
       * True for SAVING or EXPANDING as stored in preferences.
       */
      static boolean isSavingOrExpanding(ContextWrapper wrapper) {
         PlaylistStatus current = getStatus(wrapper);
         boolean result;
         if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
            result = false;
         } else {
            result = true;
         }

         return result;
      }

      private void broadcastSaved(String fileName) {
         Intent intent = new Intent();
         intent.setAction("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", fileName);
         this.broadcastManager.sendBroadcast(intent);
      }

      @Override
      public void onCreate() {
         super.onCreate();
         // Every broadcast in this class goes through this manager, so nothing may be sent before
         // onCreate.
         this.broadcastManager = LocalBroadcastManager.getInstance(this);
      }

      @Override
      public void onDestroy() {
         // A read or write in progress is marked cancelled unless a save is under way, which is
         // left to finish; the worker sees the flag through isCancelled().
         if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isWriting() || this.playlistFile.isReading())) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }

         // The expander is cancelled only while pending or running, so a finished expander keeps
         // its state.
         if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
         }

         super.onDestroy();
      }

      /**
       * Runs on the IntentService worker thread, one intent at a time, dispatching on LOAD, EXPAND
       * and SAVE; any other action, CANCEL included, does nothing here.
       */
      @Override
      protected void onHandleIntent(Intent intent) {
         if(intent != null) {
            String action = intent.getAction();
            if("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.action.LOAD".equals(action)) {
               // LOADING is written before the file name is checked, so even a request without a
               // name shows LOADING briefly before ending as ERROR_LOADING.
               this.setStatus(PlaylistStatus.LOADING);
               String fileName = intent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
               // The default of one day applies only when the extra is absent; createLoadIntent
               // always supplies 0, which disables the age check.
               long maxAgeMillis = intent.getLongExtra("com.elrizo.britneyspears.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
               if(fileName != null && !"".equals(fileName)) {
                  Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                  // A result is discarded if a cancel reached any of the service flag, the file or
                  // the expander; CANCELLED_LOADING then overwrites whatever status loadPlaylist
                  // set.
                  if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                     if(loaded != null) {
                        if(loaded != null) {
                           Intent loadedIntent = new Intent();
                           loadedIntent.setAction("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                           loadedIntent.addCategory("android.intent.category.DEFAULT");
                           // The static playlist is replaced before AudioService is told and
                           // before the broadcast is sent, so a receiver calling
                           // getCurrentPlaylist already sees the new one.
                           currentPlaylist = loaded;
                           AudioService.onPlaylistLoaded(loaded);
                           loadedIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", fileName);
                           loadedIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                           this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                     } else {
                        // A null result reports the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                     this.broadcastError(fileName, null);
                  }
               } else {
                  // A missing or empty file name ends here without touching any file.
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               if("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.action.EXPAND".equals(action)) {
                  // EXPAND builds on whatever playlist is current, so a LOAD must have succeeded
                  // or setCurrentPlaylist must have been called first.
                  this.setStatus(PlaylistStatus.EXPANDING);
                  // Read once into a local, so a setCurrentPlaylist call during the build cannot
                  // swap the source halfway.
                  Playlist source = currentPlaylist;
                  if(source == null) {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, null);
                     return;
                  }

                  // Kept for the error broadcasts below, which identify the playlist that failed
                  // to expand.
                  String playlistId = source.id;
                  // The four resource ids default to 0, which is no valid resource, so
                  // getStringArray would throw Resources.NotFoundException; callers must supply
                  // all four.
                  int filesResId = intent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.elrizo.britneyspears.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding;
                  // A null file name passes this test because "".equals(null) is false; with the
                  // flag set, savePlaylist then ends in ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("com.elrizo.britneyspears.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  } else {
                     saveAfterExpanding = false;
                  }

                  Playlist expanded;
                  // A cancel that arrived before the build starts stops here without creating an
                  // expander.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     expanded = null;
                     return;
                  } else if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // Stored in the field before the arrays are added, so a cancel from the
                        // main thread can reach the expander during addTracks or build.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander playlistExpander = this.expander;
                           // The source's description is copied to the
                           // expander before build().
                           playlistExpander.description = source.description;
                           expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // A cancel during the build wins over any result it produced, so a cancelled
                  // expansion never replaces the current playlist.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                     return;
                  }

                  if(expanded != null) {
                     // Unlike a load, AudioService is told before the static playlist is replaced,
                     // so during onPlaylistExpanded getCurrentPlaylist still returns the source.
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.elrizo.britneyspears.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     // The status then moves from EXPANDED through SAVING to SAVED or
                     // ERROR_SAVING, each with its own broadcast.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }

                  return;
               }

               if("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.action.SAVE".equals(action)) {
                  // savePlaylist sets SAVING again itself; this earlier write marks the request
                  // before the file name is read.
                  this.setStatus(PlaylistStatus.SAVING);
                  String fileName = intent.getStringExtra("com.elrizo.britneyspears.PlaylistManager.extra.FILENAME");
                  this.savePlaylist(currentPlaylist, fileName);
                  return;
               }

               if("com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.action.CANCEL".equals(action)) {
                  // Cancellation is handled in onStartCommand
                  ;
               }
            }
         }

      }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
         if(intent != null && "com.elrizo.britneyspears.Audioplayer_1600875468_8193539650.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            // A save is left to finish, as in onDestroy.
            if(this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
               this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            // Unlike onDestroy, the expander is cancelled whatever its state.
            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf ends the service, and onDestroy then repeats the cancel checks.
            this.stopSelf();
         }

         // super is called for CANCEL as well, so that intent is also queued, and onHandleIntent
         // ignores it when it arrives.
         return super.onStartCommand(intent, flags, startId);
      }
   }
