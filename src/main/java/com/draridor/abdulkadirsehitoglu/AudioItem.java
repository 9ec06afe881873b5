package com.draridor.abdulkadirsehitoglu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: an asset, a file, a URL, a live stream, or a podcast feed that expansion turns
 * into episodes. For an episode, album holds the channel title, artist the author and year the
 * publication date.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET,
        FILE,
        URL,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    private AudioItem(Builder builder)
    {
        uri = (builder.uri != null) ? builder.uri : "";
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = (builder.type != null) ? builder.type : Type.URL;
    }

    /**
     * The shared item with no uri; it is the same as no real item.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return (a != null) && a.isSameAs(b);
    }

    /**
     * Items are the same when they name the same audio, whatever their titles say.
     */
    public boolean isSameAs(AudioItem other)
    {
        return (other != null) && (type == other.type) && uri.equals(other.uri) && (uri.length() > 0);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isLocalFile()
    {
        return (type == Type.FILE) || uri.startsWith("file:") || uri.startsWith("/");
    }

    /**
     * Only remote audio can be downloaded: not a live stream and not a feed.
     */
    public boolean isDownloadable()
    {
        return (type == Type.URL) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
        {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && (type == other.type) && EqualityUtils.areEqual(title, other.title) &&
                EqualityUtils.areEqual(description, other.description) && EqualityUtils.areEqual(album, other.album) &&
                EqualityUtils.areEqual(artist, other.artist) && EqualityUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode()
    {
        return uri.hashCode() * 31 + type.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.year = in.readString();
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public static class Builder
    {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public Type type;

        public AudioItem build()
        {
            return new AudioItem(this);
        }
    }
}
