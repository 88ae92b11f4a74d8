/*
 * Injects the activity-result subject into RxResultActivity. The Builder requires a SubjectHolder
 * and build wraps it. Every inject call then asks the holder for its subject and sets it on the
 * activity.
 */
package com.estimote.mustard.rx_goodness.rx_activity_result.injection;

import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher;
import com.estimote.mustard.rx_goodness.rx_activity_result.RxResultActivity;
import dagger.internal.Preconditions;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Component for {@link ResultActivityInjector}, written in the form Dagger generates.
 */
final class DaggerResultActivityInjector implements ResultActivityInjector {
  private final SubjectHolder subjectHolder;

  private DaggerResultActivityInjector(SubjectHolder subjectHolderParam) {
    this.subjectHolder = subjectHolderParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  private BehaviorSubject<RxActivityLauncher.ActivityResult> getBehaviorSubject() {
    // A null subject from the holder fails here with a NullPointerException carrying this message,
    // before the activity is touched.
    return Preconditions.checkNotNull(subjectHolder.getSubject(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public void inject(RxResultActivity rxResultActivity) {
    injectRxResultActivity(rxResultActivity);
  }

  private RxResultActivity injectRxResultActivity(RxResultActivity instance) {
    // The subject is fetched on each inject, not cached, so each injection gets whatever the
    // holder returns at that moment.
    instance.setSubject(getBehaviorSubject());
    return instance;
  }

  static final class Builder {
    private SubjectHolder subjectHolder;

    private Builder() {
    }

    public Builder subjectHolder(SubjectHolder subjectHolder) {
      // A null holder is rejected at once with a NullPointerException.
      this.subjectHolder = Preconditions.checkNotNull(subjectHolder);
      return this;
    }

    public ResultActivityInjector build() {
      // Building without ever calling subjectHolder throws IllegalStateException naming
      // SubjectHolder.
      Preconditions.checkBuilderRequirement(subjectHolder, SubjectHolder.class);
      return new DaggerResultActivityInjector(subjectHolder);
    }
  }
}
