// Stand-in for Gradle's DefaultTask, not Gradle itself: a task's name, project, ordering and actions.
package org.gradle.api

class DefaultTask {
    String name
    Project project
    List<Object> dependencies = []
    List<Object> finalizers = []
    List<Closure> actions = []

    DefaultTask dependsOn(Object... tasks) {
        dependencies.addAll(tasks)
        this
    }

    DefaultTask finalizedBy(Object... tasks) {
        finalizers.addAll(tasks)
        this
    }

    DefaultTask doLast(Closure action) {
        actions << action
        this
    }
}
