// Stand-in for the device's TV input service: the inputs (HDMI and others) that TvInputManager lists.
package de.velvitia.launcher;

import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's TV input service, published as "tv_input", so that TvInputManager lists the inputs added
 * here. Each input is a real TvInputInfo of the given package, name and type (TvInputInfo.TYPE_*).
 * Used by the tests and the start.
 */
public class Eingaenge extends ITvInputManager.Default {
    final List<TvInputInfo> liste = new ArrayList<>();

    /** Publishes a TV input service holding no inputs yet, and returns it. */
    public static Eingaenge einrichten() {
        Eingaenge e = new Eingaenge();
        ShadowServiceManager.addBinderService("tv_input", ITvInputManager.class, e);
        return e;
    }

    /** Adds an input of the given service package, label and type; its id is package/.Dienst/HW + number. */
    public TvInputInfo hinzufuegen(String pkg, String name, int typ) {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = pkg;
        ri.serviceInfo.name = pkg + ".Dienst";
        String id = pkg + "/.Dienst" + (typ == TvInputInfo.TYPE_TUNER ? "" : "/HW" + liste.size());
        TvInputInfo ti = ReflectionHelpers.callConstructor(TvInputInfo.class,
                ClassParameter.from(ResolveInfo.class, ri), ClassParameter.from(String.class, id),
                ClassParameter.from(int.class, typ), ClassParameter.from(boolean.class, typ != TvInputInfo.TYPE_TUNER),
                ClassParameter.from(CharSequence.class, name), ClassParameter.from(int.class, 0),
                ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(String.class, null), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, typ == TvInputInfo.TYPE_TUNER ? 1 : 0),
                ClassParameter.from(android.hardware.hdmi.HdmiDeviceInfo.class, null),
                ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, null), ClassParameter.from(android.os.Bundle.class, null));
        liste.add(ti);
        return ti;
    }

    @Override public List<TvInputInfo> getTvInputList(int benutzer) { return new ArrayList<>(liste); }

    @Override public TvInputInfo getTvInputInfo(String id, int benutzer) {
        for (TvInputInfo ti : liste) if (ti.getId().equals(id)) return ti;
        return null;
    }
}
