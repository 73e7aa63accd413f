// Stand-in for the Gradle host, not Gradle itself: evaluates build.gradle in the current folder
// with a Project as its delegate, then runs the tasks named on the command line.
package org.gradle

import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

class Main {
    static void main(String[] args) {
        try {
            run(new File('.').canonicalFile, args as List)
        } catch (Exception e) {
            System.err.println("FAILURE: " + e.message)
            System.exit(1)
        }
    }

    static Project evaluate(File rootDir) {
        def config = new CompilerConfiguration(scriptBaseClass: DelegatingScript.name)
        def script = (DelegatingScript) new GroovyShell(Main.classLoader, config).parse(new File(rootDir, 'build.gradle'))
        def project = new Project(rootDir: rootDir)
        script.setDelegate(project)
        script.run()
        project.afterEvaluateActions*.call()
        project
    }

    static void run(File rootDir, List<String> taskNames) {
        def project = evaluate(rootDir)
        Set<String> done = []
        taskNames.each { execute(project, it, done) }
    }

    // A task's dependsOn tasks first, every task once, its @TaskAction methods, its doLast actions, then its finalizedBy tasks.
    static void execute(Project project, String name, Set<String> done) {
        DefaultTask task = project.tasks.getByName(name)
        if (!done.add(name)) {
            return
        }
        task.dependencies.each { execute(project, it.toString(), done) }
        println("> Task :" + name)
        task.class.methods.findAll { it.isAnnotationPresent(TaskAction) }.each { task."${it.name}"() }
        task.actions*.call()
        task.finalizers.each { execute(project, it.toString(), done) }
    }
}
