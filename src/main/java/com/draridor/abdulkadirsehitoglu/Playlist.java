/*
 * Keeps an ordered item list together with a current index that is either a valid position or -1,
 * and sort, shuffle and repeat modes that fall back to class-wide defaults when a builder leaves
 * them null. Every Playlist is built by PlaylistBuilder: directly, through a PlaylistFile whose
 * load parsed saved JSON into a builder, or through a PlaylistExpander that fills a builder's
 * items from resource arrays and from RSS feeds fetched over HTTP. next and previous move the
 * current index according to the advance mode and the repeat mode. PlaylistFile and
 * PlaylistExpander keep a volatile state, so another thread can set CANCELLED or follow progress.
 * Both check for cancellation as they go and then stop without producing a builder or playlist.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current position and the modes that move it. Playlists
 * are built from resource arrays (PlaylistBuilder), saved to and loaded from a JSON file
 * (PlaylistFile), and made by expanding podcast feeds into episodes (PlaylistExpander).
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum SortMode
    {
        MANUAL,
        TITLE,
        DATE
    }

    /**
     * MANUAL is a user's previous or next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * These three are null until the first ensureDefaults call sets them.
     */
    private static SortMode defaultSortMode;
    private static ShuffleMode defaultShuffleMode;
    private static RepeatMode defaultRepeatMode;

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUri;
    public String language;
    public String category;
    public String audioFolder;
    public String assetPath;
    public String detailActivityClassName;
    public SortMode sortMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    public long timestamp;
    /**
     * Runtime state only: PlaylistFile neither saves nor restores it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current item. setCurrentIndex only ever stores -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder)
    {
        // Must run before the fallbacks below; otherwise a builder without modes would give null
        // modes.
        ensureDefaults();
        id = builder.id;
        name = builder.name;
        description = builder.description;
        author = builder.author;
        imageUri = builder.imageUri;
        language = builder.language;
        category = builder.category;
        audioFolder = builder.audioFolder;
        assetPath = builder.assetPath;
        detailActivityClassName = builder.detailActivityClassName;
        sortMode = (builder.sortMode != null) ? builder.sortMode : defaultSortMode;
        shuffleMode = (builder.shuffleMode != null) ? builder.shuffleMode : defaultShuffleMode;
        repeatMode = (builder.repeatMode != null) ? builder.repeatMode : defaultRepeatMode;
        // The builder's own list is used, not a copy, so anything added to builder.items later
        // also appears here.
        items = builder.items;
        timestamp = builder.timestamp;
    }

    /**
     * The playlist that a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        // Only valid after file.load has finished with state COMPLETE. Before that file.builder is
        // null and this constructor throws NullPointerException.
        this(file.builder);
    }

    /**
     * Sets the modes a playlist takes when its builder leaves them unset.
     */
    public static void ensureDefaults()
    {
        // All three are set together, so checking one of them is enough. Later calls change
        // nothing.
        if (defaultSortMode == null)
        {
            defaultSortMode = SortMode.MANUAL;
            defaultShuffleMode = ShuffleMode.SEQUENTIAL;
            defaultRepeatMode = RepeatMode.OFF;
        }
    }

    /**
     * True when the bundled playlist holds an item that expansion turns into episodes.
     */
    public static boolean isExpandable(Context context)
    {
        for (String type : context.getResources().getStringArray(R.array.Podcast21777_track_types))
        {
            // valueOf throws IllegalArgumentException for a name that is not an AudioItem.Type,
            // and nothing here catches it.
            if (AudioItem.Type.valueOf(type) == AudioItem.Type.PODCAST)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        // A null list counts as empty, so every index check below also treats it as empty.
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index)
    {
        // Any out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(String uri)
    {
        for (int i = 0; i < size(); i++)
        {
            // The first match wins, so when uris repeat the lowest index is returned.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An out-of-range index clears the selection instead of clamping it: on 3 items,
        // setCurrentIndex(5) stores -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // Without the -1 check, isCurrentIndex(-1) would be true whenever nothing is selected.
        return (currentIndex != -1) && (currentIndex == index);
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. A manual move wraps at the end. At the end of a track, ONE_TRACK
     * stays, ALL_TRACKS wraps and OFF stops after the last track.
     *
     * @return true when there is a current track to play.
     */
    public boolean next(AdvanceMode mode)
    {
        int count = size();
        if (count == 0)
        {
            return false;
        }
        // Only the end of a track repeats a single track. A manual next moves on even in
        // ONE_TRACK, and with no valid current index it falls through to the move below.
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
        {
            return true;
        }
        if ((currentIndex + 1 < count) || (mode == AdvanceMode.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS))
        {
            // Example with 3 items: from index 2 with ALL_TRACKS or a manual move, (2+1)%3 gives
            // 0. From -1 the result is 0, so playback starts at the first track.
            currentIndex = (currentIndex + 1) % count;
            return true;
        }
        // Reached only for AUTOMATIC, OFF or ONE_TRACK with no valid current index, on the last
        // track. The index is left unchanged.
        return false;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     */
    public boolean previous()
    {
        int count = size();
        if (count == 0)
        {
            return false;
        }
        // Repeat mode is ignored here. With 3 items, index 0 or -1 goes to 2 and index 2 goes to
        // 1.
        currentIndex = (currentIndex <= 0) ? (count - 1) : (currentIndex - 1);
        return true;
    }

    /**
     * Two playlists are the same list when they carry the same id, whatever their contents.
     */
    public boolean isSameAs(Playlist other)
    {
        // A null id never matches, not even another playlist whose id is also null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Collects a playlist's properties and items; build() makes the Playlist.
     */
    public static class PlaylistBuilder
    {
        public enum State
        {
            IN_PROGRESS,
            COMPLETE,
            CANCELLED
        }

        public String id;
        public String name;
        public String description;
        public String author;
        public String imageUri;
        public String language;
        public String category;
        public String audioFolder;
        public String assetPath;
        public String detailActivityClassName;
        public SortMode sortMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public State status = State.IN_PROGRESS;

        /**
         * The playlist is named after the application.
         */
        public PlaylistBuilder(Context context)
        {
            // loadLabel gives the application's label as shown by the package manager.
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /**
         * Leaves name null. PlaylistFile.load and PlaylistExpander set the name themselves.
         */
        PlaylistBuilder()
        {
        }

        /**
         * A playlist without an id takes its asset path as its id.
         */
        public Playlist build()
        {
            if (id == null)
            {
                // assetPath may also be null, and the playlist then has no id, so isSameAs never
                // matches it.
                id = assetPath;
            }
            return new Playlist(this);
        }
    }

    /**
     * A playlist saved as JSON in a private file, with the time its contents were made.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState
        {
            STARTED,
            RUNNING,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the load loop.
         */
        public volatile PlaylistFileState state = PlaylistFileState.STARTED;
        public long timestamp;
        /**
         * Set only when load succeeds, and read by the Playlist(PlaylistFile, Context)
         * constructor.
         */
        private PlaylistBuilder builder;
        /**
         * Set only by the Playlist constructor. save needs it.
         */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Writes the playlist. Its own timestamp is kept, so saving again does not make it fresh.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.RUNNING;
            // A playlist with timestamp 0 is stamped with the current time. A positive timestamp
            // is written as it is.
            timestamp = (playlist.timestamp > 0) ? playlist.timestamp : System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // With Android's JSONObject, putting a null value removes the key, so null fields
                // are left out of the file and load's optString(..., null) turns them back into
                // null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUri", playlist.imageUri);
                json.put("language", playlist.language);
                json.put("category", playlist.category);
                json.put("audioFolder", playlist.audioFolder);
                json.put("assetPath", playlist.assetPath);
                json.put("detailActivityClassName", playlist.detailActivityClassName);
                // Modes are stored by name, and load reads them back with valueOf.
                json.put("sortMode", playlist.sortMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    // Written as UTF-8, the charset readAll decodes with.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Set only after the stream has been closed by the try-with-resources.
                state = PlaylistFileState.COMPLETE;
            } catch (JSONException e)
            {
                state = PlaylistFileState.FAILED;
                // Only JSON errors mark FAILED. An IOException from the file itself passes through
                // with the state still RUNNING.
                throw new IOException(e);
            }
        }

        /**
         * Reads a saved playlist. A missing file throws FileNotFoundException; a file that is not
         * a saved playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.RUNNING;
            String text;
            // A missing file throws here, before anything is parsed, and the state stays RUNNING.
            try (InputStream in = context.openFileInput(filename))
            {
                text = readAll(in);
            }
            try
            {
                JSONObject json = new JSONObject(text);
                PlaylistBuilder b = new PlaylistBuilder();
                b.id = json.optString("id", null);
                b.name = json.optString("name", null);
                b.description = json.optString("description", null);
                b.author = json.optString("author", null);
                b.imageUri = json.optString("imageUri", null);
                b.language = json.optString("language", null);
                b.category = json.optString("category", null);
                b.audioFolder = json.optString("audioFolder", null);
                b.assetPath = json.optString("assetPath", null);
                b.detailActivityClassName = json.optString("detailActivityClassName", null);
                // Modes, timestamp, items, and each item's uri and type are required. A missing
                // key throws JSONException and an unknown enum name throws
                // IllegalArgumentException; both are caught below and mark FAILED.
                b.sortMode = SortMode.valueOf(json.getString("sortMode"));
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                b.timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                b.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++)
                {
                    if (isCancelled())
                    {
                        // Returns with the state CANCELLED and without setting builder, so a
                        // cancelled load never yields a playlist.
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = o.getString("uri");
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.type = AudioItem.Type.valueOf(o.getString("type"));
                    b.items.add(item.build());
                }
                // timestamp and builder are set only after every item has been read, so a load
                // that fails or is cancelled changes neither.
                timestamp = b.timestamp;
                b.status = PlaylistBuilder.State.COMPLETE;
                builder = b;
                state = PlaylistFileState.COMPLETE;
            } catch (JSONException | IllegalArgumentException e)
            {
                state = PlaylistFileState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from item arrays, replacing each podcast feed with the episodes that the
     * feed lists. Any feed that cannot be fetched or read fails the whole expansion.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState
        {
            STARTED,
            RUNNING,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.STARTED;
        public String description;
        public String author;
        public String imageUri;
        public String language;
        /**
         * Built with the no-argument constructor, so the name comes only from this class's
         * constructor.
         */
        private final PlaylistBuilder builder = new PlaylistBuilder();

        public PlaylistExpander(String id, String name)
        {
            builder.id = id;
            builder.name = name;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = ExpanderState.RUNNING;
            // Each call starts a new list, so items from an earlier expand are not carried over.
            builder.items = new ArrayList<>();
            try
            {
                // The four arrays are parallel, indexed by i. If any is shorter than files, the
                // ArrayIndexOutOfBoundsException is caught below as a RuntimeException and marks
                // FAILED.
                for (int i = 0; i < files.length; i++)
                {
                    if (isCancelled())
                    {
                        return this;
                    }
                    // An unknown type name throws IllegalArgumentException and fails the whole
                    // expansion.
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PODCAST)
                    {
                        // The feed's episodes are appended at this point, in feed order, instead
                        // of the feed entry itself.
                        readFeed(files[i]);
                    } else
                    {
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        builder.items.add(item.build());
                    }
                }
                // parseFeed returns early on cancel without throwing. This check keeps CANCELLED
                // from being overwritten with COMPLETE.
                if (!isCancelled())
                {
                    state = ExpanderState.COMPLETE;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e)
            {
                e.printStackTrace();
                // Items already collected are kept in the builder, but toPlaylist returns null, so
                // none of them is used.
                state = ExpanderState.FAILED;
            }
            return this;
        }

        /**
         * The expanded playlist, or null unless the expansion completed.
         */
        public Playlist toPlaylist()
        {
            if (state != ExpanderState.COMPLETE)
            {
                return null;
            }
            builder.description = description;
            builder.author = author;
            builder.imageUri = imageUri;
            builder.language = language;
            // The timestamp is the time of expansion. PlaylistFile.save keeps it, so a saved
            // expansion shows when it was built.
            builder.timestamp = System.currentTimeMillis();
            builder.status = PlaylistBuilder.State.COMPLETE;
            return builder.build();
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try
            {
                // Any code other than 200, including other 2xx codes, throws and fails the
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                parseFeed(parser);
            } finally
            {
                // Runs even when parsing throws, so the connection is released on every path.
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS channel: each item with an enclosure becomes an episode whose album is the
         * channel title and whose artist is the item's author, else the channel's.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem.Builder item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (isCancelled())
                {
                    return;
                }
                // getName is null for text and other non-tag events, and the checks below compare
                // constant.equals(tag), so those events are skipped.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG)
                {
                    if ("item".equals(tag))
                    {
                        item = new AudioItem.Builder();
                        item.type = AudioItem.Type.URL;
                        // The album is the channel title as far as it has been read, so a channel
                        // title that comes after the first item is not used for that item.
                        item.album = channelTitle;
                    } else if ("enclosure".equals(tag) && (item != null))
                    {
                        // Only the enclosure's url attribute is used, and with several enclosures
                        // the last one wins.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag) ||
                            "author".equals(tag) || "itunes:author".equals(tag))
                    {
                        // nextText moves the parser to the element's end tag, so the loop resumes
                        // after the element. An element that contains child tags makes nextText
                        // throw XmlPullParserException, which fails the expansion.
                        String text = parser.nextText().trim();
                        if (item == null)
                        {
                            // Only the first title outside any item becomes the channel title, so
                            // later titles outside items are ignored.
                            if ("title".equals(tag) && (channelTitle == null))
                            {
                                channelTitle = text;
                            } else if ("description".equals(tag) && (description == null))
                            {
                                // This is the expander's own field, so the first channel
                                // description across all feeds wins unless the caller has already
                                // set one.
                                description = text;
                            } else if (tag.endsWith("author"))
                            {
                                // Matches both author tags. A pubDate outside any item falls
                                // through and is dropped, and a later channel author replaces an
                                // earlier one.
                                channelAuthor = text;
                            }
                        } else if ("title".equals(tag))
                        {
                            item.title = text;
                        } else if ("description".equals(tag))
                        {
                            item.description = text;
                        } else if ("pubDate".equals(tag))
                        {
                            // The raw pubDate text is stored as the year, without parsing.
                            item.year = text;
                        } else
                        {
                            // Only the author tags reach this branch, and the last one inside an
                            // item wins.
                            item.artist = text;
                        }
                    }
                } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag) && (item != null))
                {
                    // An item without an enclosure url is dropped.
                    if (item.uri != null)
                    {
                        if (item.artist == null)
                        {
                            // Uses the channel author as far as it has been read, so an author tag
                            // placed after this item does not apply to it.
                            item.artist = channelAuthor;
                        }
                        builder.items.add(item.build());
                    }
                    // Tags read after the item closes count as channel tags again.
                    item = null;
                }
            }
            if (author == null)
            {
                // The first feed that names a channel author sets the playlist author, unless the
                // caller has already set it.
                author = channelAuthor;
            }
        }
    }

    /**
     * Reads until end of stream and decodes the bytes as UTF-8. The caller closes the stream.
     */
    static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
