/*
 * Holds one album's metadata plus its image and music lists, and moves the scalar fields across
 * Android parcels. Defaults use -1 for unset ids and epoch 0 for unset dates, which
 * checkAutomaticCreation relies on. The password is kept in the form returned by Password.md5:
 * setPassword stores that result and checkPassword compares against it, with null meaning any
 * input passes.
 */
package com.valvanix.globusphotoviewer.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvanix.globusphotoviewer.security.Password;

import java.util.ArrayList;
import java.util.Date;

public class AlbumEx implements  Parcelable {

    public int id;

    public String title;

    public String owner;

    public String description;

    private String password;

    public long facebookId;

    public Date dateCreated;

    public Date dateModified;

    /** Date of automatic album creation*/
    public Date dateAutomatic;

    public ArrayList<ImageEx> images;

    public ArrayList<MusicEx> musics;

    public AlbumEx(){
        id = -1;
        title = "";
        owner = "";
        description = "";
        password = null;
        facebookId = -1;
        dateCreated = new Date(0);
        dateModified = new Date(0);
        dateAutomatic = new Date(0);
        images =new ArrayList<ImageEx>();
        musics =new ArrayList<MusicEx>();
    }

    /**
     * The password argument is stored as given, without going through Password.md5 as setPassword
     * does; the lists are kept by reference.
     */
    public AlbumEx(int id, String title, String owner, String description, String password, long facebookID,
                   Date dateCreated, Date dateModified, Date automatic,
                   ArrayList<ImageEx> images, ArrayList<MusicEx> musics){
        this.id = id;
        this.title = title;
        this.owner = owner;
        this.description = description;
        this.password = password;
        this.facebookId = facebookID;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.dateAutomatic = automatic;
        this.images = images;
        this.musics = musics;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; images and musics are not part
     * of the parcel, so they stay null here.
     */
    public AlbumEx(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.owner = in.readString();
        this.description = in.readString();
        this.password = in.readString();
        this.facebookId = in.readLong();
        this.dateCreated = new Date(in.readLong());
        this.dateModified = new Date(in.readLong());
        this.dateAutomatic = new Date(in.readLong());
    }

    public boolean checkPassword(String _pass)
    {
        // A null stored password lets any input through; otherwise the comparison with
        // Password.md5 of the input ignores case.
        return (password==null || password.equalsIgnoreCase(Password.md5(_pass)));
    }

    public void setPassword(String password)
    {
        this.password = Password.md5(password);
    }

    public String getPassword(){
        return password;
    }

    public boolean checkAutomaticCreation()
    {
        // True only when dateAutomatic differs from the epoch-0 default set by the no-argument
        // constructor.
        return (dateAutomatic.getTime()!=(new Date(0)).getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(id);
        out.writeString(title);
        out.writeString(owner);
        out.writeString(description);
        out.writeString(password);
        out.writeLong(facebookId);
        out.writeLong(dateCreated.getTime());
        out.writeLong(dateModified.getTime());
        out.writeLong(dateAutomatic.getTime());
    }

    public static final Creator<AlbumEx> CREATOR = new Creator<AlbumEx>()
    {
        public AlbumEx createFromParcel(Parcel in) {
            return new AlbumEx(in);
        }
        public AlbumEx[] newArray(int size) {
            return new AlbumEx[size];
        }
    };
}
