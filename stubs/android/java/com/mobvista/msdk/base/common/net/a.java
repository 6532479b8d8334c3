/* Stand-in for MobVista's request-parameter builder base: it adds the SDK's own key. */
package com.mobvista.msdk.base.common.net;

import android.content.Context;

public class a {
    protected Context a;

    public a(Context context) {
        this.a = context;
    }

    /** Adds the base parameters to the request. */
    protected void a(l request) {
        request.a("app_id", com.mobvista.msdk.base.b.a.c().i());
    }
}
