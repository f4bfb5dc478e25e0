package com.quadalix.impella.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media file named in a node's content: type 0 is an image, type 1 a video. Parcelable, so that
 * a list of them travels in the download service's extras.
 */
public class Media implements Parcelable {

    String name;
    String url;
    int type;

    public Media() {
    }

    protected Media(Parcel in) {
        name = in.readString();
        url = in.readString();
        type = in.readInt();
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(type);
    }
}
