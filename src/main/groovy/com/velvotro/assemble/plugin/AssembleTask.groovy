/*
 * Gradle task whose one action prints the greeting string to standard output when the task runs.
 */
package com.velvotro.assemble.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class AssembleTask extends DefaultTask {
    String greeting = 'hello from GreetingTask'
    String message = "I am jdoe"
    @TaskAction
    def greet() {
        println greeting
    }
}
