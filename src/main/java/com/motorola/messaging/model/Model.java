package com.motorola.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Root of the presentation model: the creation mode, the observers told of changes, and the parcel
 * form, which starts with the model's type code so that CREATOR can build the right class.
 */
public abstract class Model implements Parcelable {

    /**
     * What the model is built for, which decides the content checks it gets.
     */
    public enum CreationMode {
        NONE,
        COMPOSE,
        RETRIEVE,
        SLIDESHOW
    }

    protected final CreationMode mCreationMode;

    /**
     * Observers may be added or removed while a notification runs on another thread.
     */
    protected final List<IModelChangedObserver> mModelChangedObservers =
            new CopyOnWriteArrayList<IModelChangedObserver>();

    protected Model(CreationMode mode) {
        mCreationMode = mode;
    }

    /**
     * Reads what writeToParcel wrote after the type code.
     */
    protected Model(Parcel in) {
        mCreationMode = CreationMode.valueOf(in.readString());
    }

    public CreationMode getCreationMode() {
        return mCreationMode;
    }

    /**
     * 1 text, 2 audio, 3 image, 4 video, 5 vCard, 6 iCal, 7 SMIL, 8 region, 9 slide.
     */
    public abstract int getType();

    /**
     * An observer is registered once, here and in the descendants.
     */
    public void registerModelChangedObserver(IModelChangedObserver observer) {
        if (!mModelChangedObservers.contains(observer)) {
            mModelChangedObservers.add(observer);
            registerModelChangedObserverInDescendants(observer);
        }
    }

    public void unregisterModelChangedObserver(IModelChangedObserver observer) {
        mModelChangedObservers.remove(observer);
        unregisterModelChangedObserverInDescendants(observer);
    }

    public void unregisterAllModelChangedObservers() {
        unregisterAllModelChangedObserversInDescendants();
        mModelChangedObservers.clear();
    }

    protected void registerModelChangedObserverInDescendants(IModelChangedObserver observer) {
        // Models with children pass the observer on.
    }

    protected void unregisterModelChangedObserverInDescendants(IModelChangedObserver observer) {
        // Models with children pass the observer on.
    }

    protected void unregisterAllModelChangedObserversInDescendants() {
        // Models with children pass this on.
    }

    protected void notifyModelChanged(boolean dataChanged) {
        for (IModelChangedObserver observer : mModelChangedObservers) {
            observer.onModelChanged(this, dataChanged);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the type code, then the creation mode; subclasses append their own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getType());
        dest.writeString(mCreationMode.name());
    }

    public static final Parcelable.Creator<Model> CREATOR = new Parcelable.Creator<Model>() {
        @Override
        public Model createFromParcel(Parcel in) {
            int type = in.readInt();
            switch (type) {
                case 1:
                    return new TextModel(in);
                case 2:
                    return new AudioModel(in);
                case 3:
                    return new ImageModel(in);
                case 4:
                    return new VideoModel(in);
                case 5:
                    return new VcardModel(in);
                case 6:
                    return new ICalModel(in);
                case 7:
                    return new SmilModel(in);
                case 8:
                    return new RegionModel(in);
                case 9:
                    return new SlideModel(in);
                default:
                    throw new RuntimeException("Unknown model type: " + type);
            }
        }

        @Override
        public Model[] newArray(int size) {
            return new Model[size];
        }
    };
}
