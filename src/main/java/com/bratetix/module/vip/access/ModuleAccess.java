/*
 * Abstract access point that reports readiness and supplies a Login config and a UnitKind
 * repository.
 */
package com.bratetix.module.vip.access;

import com.bratetix.module.session.login.Login;

import app.gateway.types.UnitKind;

public abstract class ModuleAccess {

    public abstract boolean isReady();
    public abstract Login getConfig();
    public abstract UnitKind getRepository();
}
