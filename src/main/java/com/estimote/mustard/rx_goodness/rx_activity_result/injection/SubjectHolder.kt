/*
 * Dagger module whose subject getter, annotated with @Provides, supplies the BehaviorSubject
 * injected into RxResultActivity.
 */
package com.estimote.mustard.rx_goodness.rx_activity_result.injection

import com.estimote.mustard.rx_goodness.rx_activity_result.RxActivityLauncher
import dagger.Module
import dagger.Provides
import io.reactivex.subjects.BehaviorSubject

@Module
internal class SubjectHolder(rxResult: RxActivityLauncher,
                             @get:Provides val subject: BehaviorSubject<RxActivityLauncher.ActivityResult>)
