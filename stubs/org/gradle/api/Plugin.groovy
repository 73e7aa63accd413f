// Stand-in for Gradle's Plugin type, not Gradle itself: just what this project calls.
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
