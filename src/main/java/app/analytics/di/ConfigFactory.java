/*
 * Produces the SQLite event store by calling the database module's createDatabase and throws
 * NullPointerException on a null result. AppComponent wraps this factory in DoubleCheck, so the
 * store is made once.
 */
package app.analytics.di;

import app.analytics.storage.SqliteEventStore;

public final class ConfigFactory implements dagger.internal.Factory<SqliteEventStore> {
  private final DatabaseModule appModule;

  public ConfigFactory(DatabaseModule appModule) {
    this.appModule = appModule;
  }

  @Override
  public SqliteEventStore get() {
    SqliteEventStore provider = appModule.createDatabase();
    dagger.internal.Preconditions.checkNotNull(provider, "Cannot return null from a non-@Nullable @Provides method");
    return provider;
  }

  public static dagger.internal.Factory<SqliteEventStore> create(
      DatabaseModule appModule) {
    return new ConfigFactory(appModule);
  }
}
