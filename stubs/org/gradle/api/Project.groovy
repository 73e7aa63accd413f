// Stand-in for Gradle's Project, not Gradle itself: the build script's delegate, with extra
// properties, extensions, tasks, afterEvaluate actions and plugins applied by id or class.
package org.gradle.api

class Project {
    File rootDir
    Map<String, Object> ext = [:]
    Map<String, DefaultTask> tasks = new TaskContainer()
    List<Closure> afterEvaluateActions = []

    Project getRootProject() {
        this
    }

    // extensions.create(name, type): the new object is found as project.<name>, like an extra property.
    Map getExtensions() {
        [create: { String name, Class type -> ext[name] = type.newInstance() }]
    }

    def propertyMissing(String name) {
        if (!ext.containsKey(name)) {
            throw new MissingPropertyException(name, Project)
        }
        ext[name]
    }

    def propertyMissing(String name, value) {
        ext[name] = value
    }

    // <extension name> { ... } configures that extension.
    def methodMissing(String name, args) {
        if (!ext.containsKey(name) || args.length != 1 || !(args[0] instanceof Closure)) {
            throw new MissingMethodException(name, Project, args)
        }
        configureObject(ext[name], args[0])
    }

    DefaultTask task(String name, Closure configure = {}) {
        task([:], name, configure)
    }

    DefaultTask task(Map args, String name, Closure configure = {}) {
        DefaultTask task = (args.type ?: DefaultTask).newInstance()
        task.name = name
        task.project = this
        tasks[name] = task
        configureObject(task, configure)
    }

    void afterEvaluate(Closure action) {
        afterEvaluateActions << action
    }

    // apply plugin: 'id' reads META-INF/gradle-plugins/<id>.properties; apply plugin: SomeClass takes the class.
    void apply(Map args) {
        def plugin = args.plugin
        if (plugin instanceof CharSequence) {
            def descriptor = Project.classLoader.getResourceAsStream("META-INF/gradle-plugins/${plugin}.properties")
            if (descriptor == null) {
                throw new IllegalArgumentException("Plugin with id '${plugin}' not found.")
            }
            def properties = new Properties()
            descriptor.withStream { properties.load(it) }
            plugin = Class.forName(properties.getProperty('implementation-class'))
        }
        ((Plugin) ((Class) plugin).newInstance()).apply(this)
    }

    private static configureObject(target, Closure closure) {
        closure.delegate = target
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.call(target)
        target
    }
}

class TaskContainer extends LinkedHashMap<String, DefaultTask> {
    DefaultTask getByName(String name) {
        if (!containsKey(name)) {
            throw new IllegalArgumentException("Task with name '${name}' not found in project.")
        }
        get(name)
    }
}
