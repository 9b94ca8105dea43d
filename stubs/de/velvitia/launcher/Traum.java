// Stand-in for the system's dream manager: starts a DreamService as Android does.
package de.velvitia.launcher;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import java.lang.reflect.Proxy;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's dream manager, which Robolectric lacks: starts a DreamService as
 * Android does (create, bind, attach), and opens the DreamActivity the service asks for, whose
 * window then shows the dream.
 */
public final class Traum {
    private Traum() { }

    public static <T extends DreamService> T starten(Class<T> klasse) throws Exception {
        final Intent[] aktivitaet = new Intent[1];
        IDreamManager verwalter = (IDreamManager) Proxy.newProxyInstance(Traum.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (o, m, a) -> {
                    if (m.getName().equals("startDreamActivity")) aktivitaet[0] = (Intent) a[0];
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        T dienst = Robolectric.buildService(klasse).create().get();
        // The service reads the manager from ServiceManager in its constructor, where Robolectric has none.
        ReflectionHelpers.setField(dienst, "mDreamManager", verwalter);
        IDreamService.Stub.asInterface(dienst.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle b) { }
                });
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(DreamActivity.class, aktivitaet[0]).setup();
        return dienst;
    }
}
