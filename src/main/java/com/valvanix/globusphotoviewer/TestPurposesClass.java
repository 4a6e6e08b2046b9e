/*
 * Builds sample albums from the device's image media store. Each album gets the full image list
 * sorted oldest first, a random subset of it is marked SELECTED, and the album is stored through
 * the AlbumManager created in the constructor before it is returned. selectImagesRandom picks
 * distinct indexes by drawing from getRandomNumber and checking each draw with uniqueRandomValue.
 * The AlbumManager, the Context and the single Random instance are shared by every call.
 */
package com.valvanix.globusphotoviewer;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import com.google.analytics.tracking.android.EasyTracker;
import com.valvanix.globusphotoviewer.data.AlbumEx;
import com.valvanix.globusphotoviewer.data.ImageEx;
import com.valvanix.globusphotoviewer.data.manager.AlbumManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

class TestPurposesClass {

    private AlbumManager albumManager;
    private Context context;

    /**
     * The context, handler and tracker are all handed to the AlbumManager; the context is also
     * kept for the media store queries.
     */
    public TestPurposesClass(Context context, Handler handler, EasyTracker tracker) {
        albumManager = new AlbumManager(context,handler,tracker);
        this.context = context;
    }


    public ArrayList<AlbumEx> createAlbums(int nrOf)
    {
        ArrayList<AlbumEx> albums = new ArrayList<AlbumEx>();
        for(int i =0 ; i < nrOf;i++)
        {
            AlbumEx albumEx = new AlbumEx();
            // Each album in the loop runs its own query of external storage only, so every album
            // starts from a fresh set of ImageEx objects whose state is NONE, and marking one
            // album's images leaves the others untouched.
            ArrayList<ImageEx> images = ImageEx.getImagesFromMedia(context,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Sorting before selection means the random indexes chosen below refer to positions in
            // date order.
            Collections.sort(images,ImageEx.dateComparator);
            albumEx.images = images;
            albumEx.dateCreated = new Date();
            albumEx.title = "Random " + i;
            selectImagesRandom(21,albumEx);
            albumManager.insertAlbum(albumEx);
            albums.add(albumEx);
        }
        return albums;
    }

    public AlbumEx createAlbum()
    {
        AlbumEx albumEx = new AlbumEx();
        ArrayList<ImageEx> images = ImageEx.getImagesFromMedia(context,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Unlike createAlbums, internal storage images are appended too, and sorting comes after
        // the append so both sources are interleaved by date.
        images.addAll(ImageEx.getImagesFromMedia(context, MediaStore.Images.Media.INTERNAL_CONTENT_URI));
        Collections.sort(images, ImageEx.dateComparator);
        albumEx.images = images;
        albumEx.dateCreated = new Date();
        albumEx.title = "Example";
        selectImagesRandom(42,albumEx);
        albumManager.insertAlbum(albumEx);
        return albumEx;
    }


    /**
     * Returns how many images were marked. When the album holds at most nrOfImages images, all of
     * them are marked and the album size is returned; for example, 21 requested against an album
     * of 21 takes that branch because 21 > 20. Otherwise it returns nrOfImages. A null album or an
     * empty image list marks nothing and returns 0.
     */
    private int selectImagesRandom(int nrOfImages, AlbumEx albumEx)
    {
        int nrof = 0;
        if(albumEx != null)
        {
            int nrOfInAlbum = albumEx.images.size();
            if(nrOfInAlbum >= 1)
            {
                int[] rndArray = new int[nrOfImages];
                for(int k =0;k<nrOfImages - 1;k++)
                    rndArray[k] = -1;
                if(nrOfImages > nrOfInAlbum -1)
                {
                    for(ImageEx imageEx : albumEx.images)
                    {
                        imageEx.state = ImageEx.SELECTED;
                        nrof++;
                    }
                }
                else
                {
                    for(int i =0; i< nrOfImages;i++)
                    {
                        int val=getRandomNumber(0, nrOfInAlbum - 1);
                        boolean valueOk = false;
                        // Up to 100 draws are tried for an index not yet used; if every draw
                        // collides, the last one is kept anyway.
                        for(int ii = 0;ii<100;ii++)
                        {
                            if(uniqueRandomValue(nrOfImages, rndArray, val))
                            {
                                rndArray[i] = val;
                                valueOk = true;
                                break;
                            }
                            val=getRandomNumber(0, nrOfInAlbum - 1);
                        }
                        if(!valueOk)
                            rndArray[i] = val;
                    }
                    for( int j = 0; j<nrOfImages;j++)
                    {
                        albumEx.images.get(rndArray[j]).state = ImageEx.SELECTED;
                        nrof++;
                    }
                }

            }
        }
        return  nrof;
    }

    /**
     * Linear scan that returns false on the first slot equal to val; slots still holding -1 never
     * match, because drawn values are at least 0.
     */
    private boolean uniqueRandomValue(int len, int[] array, int val)
    {
        boolean unique = true;
        for(int i=0;i<len-1;i++)
        {
            if(array[i] == val)
            {
                unique = false;
                break;
            }
        }
        return unique;
    }

    final Random myRandom = new Random();
    /**
     * Stretches a float in [0,1) by (range+1)/range so that truncation can reach max. With min 0,
     * max 4 and a draw of 0.9, the value becomes 1.125; 4 × 1.125 = 4.5, which truncates to 4.
     * Results above max are clamped. max must exceed min; selectImagesRandom ensures this by
     * calling here only when the album has more images than requested.
     */
    private int getRandomNumber(int min, int max) {
        float rndValue = myRandom.nextFloat();
        rndValue += rndValue/(max - min);
        int temp = min + (int)((max - min) * rndValue);
        if(temp>max)
            temp = max;  //safety

        return temp;
    }
}
