/*
 * Carries a source dir id, a destination dir id and a ResourceRow as one Parcelable, so the three
 * values can travel together in an Intent or Bundle.
 */
package com.garsanex.app;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceOps implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<ResourceOps> CREATOR = new Parcelable.Creator<ResourceOps>()
    {
        @Override
        public ResourceOps createFromParcel(Parcel in)
        {
            return new ResourceOps(in);
        }

        @Override
        public ResourceOps[] newArray(int size)
        {
            return new ResourceOps[size];
        }
    };

    private long srcdir;
    /**
     * Starts at -1 and is not set by the two-argument constructor, so it reads -1 until setDestdir
     * is called.
     */
    private long destdir = -1L;
    private ResourceRow resource;

    long getDestdir()
    {
        return destdir;
    }

    public ResourceRow getResource()
    {
        return resource;
    }

    long getSrcdir()
    {
        return srcdir;
    }

    void setDestdir(long destdir)
    {
        this.destdir = destdir;
    }

    public void setResource(ResourceRow resource)
    {
        this.resource = resource;
    }

    void setSrcdir(long srcdir)
    {
        this.srcdir = srcdir;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order srcdir, destdir, resource must match the read order in the Parcel
        // constructor, or values land in the wrong fields.
        out.writeLong(srcdir);
        out.writeLong(destdir);
        out.writeParcelable(resource, 0);
    }

    private ResourceOps(Parcel parcel)
    {
        srcdir = parcel.readLong();
        destdir = parcel.readLong();

        // Uses this class's loader to recreate the ResourceRow.
        resource = parcel.readParcelable(getClass().getClassLoader());
    }

    ResourceOps(long srcdir, ResourceRow resource)
    {
        this.srcdir = srcdir;
        this.resource = resource;
    }
}
