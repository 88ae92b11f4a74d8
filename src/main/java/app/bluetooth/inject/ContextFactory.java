/*
 * Dagger factory returning the Context from ContextProvider.getContext. The module is asked on
 * every get(), and a null Context throws NullPointerException.
 */
package app.bluetooth.inject;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final ContextProvider module;

  public ContextFactory(ContextProvider module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(ContextProvider module) {
    return new ContextFactory(module);
  }
}
