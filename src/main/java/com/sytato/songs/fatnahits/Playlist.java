package com.sytato.songs.fatnahits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with its cursor (the current index), its repeat and shuffle modes and
 * the state of the player that plays it. The screen and AudioService may share one object.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a button press and always moves the cursor. AUTOMATIC is the end of a track and
     * follows the repeat mode.
     */
    enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Random random = new Random();

    String id;
    String name;
    String title;
    String category;
    String description;
    String audioFolder;
    int version;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Track indices in play order while shuffling. */
    List<Integer> shuffleOrder = new ArrayList<>();
    List<AudioItem> items = new ArrayList<>();
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the list that the store has loaded. No flags are defined; callers pass 0.
     */
    Playlist(PlaylistStore store, Context context, byte flags) {
        Playlist saved = store.playlist;
        id = saved.id;
        name = saved.name;
        title = saved.title;
        category = saved.category;
        description = saved.description;
        audioFolder = saved.audioFolder;
        version = saved.version;
        repeatMode = saved.repeatMode;
        shuffleMode = saved.shuffleMode;
        shuffleOrder = new ArrayList<>(saved.shuffleOrder);
        items = new ArrayList<>(saved.items);
        playerState = saved.playerState;
        currentIndex = saved.currentIndex;
    } // end Playlist(PlaylistStore, Context, byte)

    /**
     * A list can be expanded (fetched and refreshed by the playlist manager) while a network
     * connection is available.
     */
    static boolean isExpandable(Context context) {
        return NetworkChecker.isNetworkAvailable();
    }

    /**
     * A playlist has no shared state to check; this does nothing.
     */
    static void checkState() {
    }

    /**
     * The same playlist id; false for null.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null outside the list.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The location of a track, which is also its cache key; null outside the list.
     */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Builds a new random play order, a permutation of all track indices.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    } // end shuffle()

    /**
     * Moves the cursor to the next track in play order. MANUAL wraps at the end. AUTOMATIC keeps
     * the track with ONE_TRACK, wraps with ALL_TRACKS and, with OFF, sets the cursor to -1 after
     * the last track.
     */
    void next(AdvanceType type) {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }

        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    } // end next(AdvanceType)

    /**
     * Moves the cursor to the previous track in play order, wrapping at the start. With no
     * current track it goes to the last one.
     */
    void previous() {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }

        int position = positionOf(currentIndex);
        position = position <= 0 ? count - 1 : position - 1;
        currentIndex = indexAt(position);
    } // end previous()

    /**
     * The place of a track in play order, -1 for none. A shuffle order that does not fit the list
     * (a list loaded or expanded with other modes) is rebuilt first.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return shuffleOrder.indexOf(index);
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return position;
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return shuffleOrder.get(position);
    }

    /**
     * Builds a playlist: the almost empty placeholder of a screen (Context constructor, id =
     * path), or a list from the four track arrays. state is volatile because the playlist manager
     * reads it on the main thread while its worker builds.
     */
    static class PlaylistBuilder {

        enum BuilderState { FROM_RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        String path;
        private String id;
        String name;
        String title;
        String category;
        String description;
        int version;
        /** loadMode and activityClassName describe the request; the list does not keep them. */
        LoadMode loadMode;
        String activityClassName;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile BuilderState state = BuilderState.PENDING;

        private final List<String[]> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds tracks from arrays of the same length; types are AudioItem.Type names.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }
            return this;
        } // end addTracks(String[], String[], String[], String[])

        /**
         * Replaces the tracks added so far.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        void cancel() {
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /**
         * Returns null when cancelled. A FROM_RESOURCES state is kept; otherwise the state runs
         * from RUNNING to DONE.
         */
        Playlist build() {
            boolean fromResources = state == BuilderState.FROM_RESOURCES;
            if (!fromResources && !isCancelled()) state = BuilderState.RUNNING;

            Playlist p = new Playlist();
            p.id = id != null ? id : path;
            p.name = name;
            p.title = title;
            p.category = category;
            p.description = description;
            p.version = version;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            for (String[] track : tracks) {
                if (isCancelled()) return null;
                p.items.add(new AudioItem(track[0], track[1], track[2], AudioItem.Type.valueOf(track[3])));
            }
            if (isCancelled()) return null;
            if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();

            if (!fromResources) state = BuilderState.DONE;
            return p;
        } // end build()
    } // end class PlaylistBuilder

    /**
     * The saved form of a playlist, a binary file in the app's files written with a
     * DataOutputStream. It records when it was saved in timestamp (ms since the epoch). state is
     * volatile because the playlist manager cancels on the main thread.
     */
    static class PlaylistStore {

        enum StoreState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** "PLST": marks a file written by write(). */
        private static final int MAGIC = 0x504C5354;

        volatile StoreState state;
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
            state = StoreState.LOADING;
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Writes the list, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            Playlist p = playlist;
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeString(out, p.id);
            writeString(out, p.name);
            writeString(out, p.title);
            writeString(out, p.category);
            writeString(out, p.description);
            writeString(out, p.audioFolder);
            out.writeInt(p.version);
            writeString(out, p.repeatMode.name());
            writeString(out, p.shuffleMode.name());
            writeString(out, p.playerState.name());
            out.writeInt(p.currentIndex);
            List<Integer> order = p.shuffleOrder != null ? p.shuffleOrder : new ArrayList<Integer>();
            out.writeInt(order.size());
            for (Integer index : order) {
                out.writeInt(index);
            }
            out.writeInt(p.size());
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.type.name());
                writeString(out, item.album);
                writeString(out, item.artist);
                writeString(out, item.year);
            }
        } // end write(DataOutputStream)

        /**
         * Reads a file of the app's files. A missing file throws FileNotFoundException, and any
         * other unreadable or truncated file IOException; both leave the state FAILED. A cancel
         * stops the reading between tracks.
         */
        void load(Context context, String filename) throws IOException {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                long savedAt = in.readLong();
                Playlist p = new Playlist();
                p.id = readString(in);
                p.name = readString(in);
                p.title = readString(in);
                p.category = readString(in);
                p.description = readString(in);
                p.audioFolder = readString(in);
                p.version = in.readInt();
                p.repeatMode = readEnum(in, RepeatMode.class);
                p.shuffleMode = readEnum(in, ShuffleMode.class);
                p.playerState = readEnum(in, AudioService.State.class);
                p.currentIndex = in.readInt();
                int orderCount = in.readInt();
                for (int i = 0; i < orderCount; i++) {
                    p.shuffleOrder.add(in.readInt());
                }
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) return;
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
                            readEnum(in, AudioItem.Type.class));
                    item.album = readString(in);
                    item.artist = readString(in);
                    item.year = readString(in);
                    p.items.add(item);
                }
                if (isCancelled()) return;
                playlist = p;
                timestamp = savedAt;
                state = StoreState.DONE;
            } catch (IOException e) {
                if (!isCancelled()) state = StoreState.FAILED;
                throw e;
            } finally {
                if (in != null) in.close();
            }
        } // end load(Context, String)

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) out.writeUTF(s);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
            String name = readString(in);
            try {
                return Enum.valueOf(type, name);
            } catch (RuntimeException e) {
                throw new IOException("Unknown " + type.getSimpleName() + ": " + name);
            }
        } // end readEnum(DataInputStream, Class)
    } // end class PlaylistStore
}
