/*
 * Exercises the assemble plugin end to end by evaluating and running the example build script
 * through org.gradle.Main, then checking task wiring, files on disk, git state and printed output.
 * Each test writes a fresh copy of the script into a temporary folder and points user.home at
 * another temporary folder, and the original value is restored afterwards. The release test runs
 * in the working folder instead, which one-time setup turns into a git repository on branch dev
 * with a bare origin beside it, so pushes and tags can be inspected. Two helpers capture standard
 * output and run git, failing on a nonzero exit.
 */
package com.velvotro.assemble.plugin

import org.gradle.Main
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

/**
 * Runs the plugin's tasks through the stand-in host on example/build.gradle, copied into a temporary
 * folder, with user.home pointed at a temporary folder.
 */
class AssemblePluginTest {
    @TempDir
    File dir
    @TempDir
    File home
    String savedHome
    // Read once per test instance from the basedir system property, so each test can write or edit
    // its own copy without touching the source file.
    String example = new File(System.getProperty('basedir'), 'example/build.gradle').text

    // The plugin runs git in the working folder, which surefire sets to target/work: before any task
    // runs, that folder becomes a repository of its own, with a bare repository as origin.
    static File work = new File('.').canonicalFile
    static File origin = new File(work.parentFile, 'origin.git')

    @BeforeAll
    static void ownRepository() {
        // Guards the wipe below so it only ever empties a folder named work, not a project folder
        // reached from another directory.
        assertEquals('work', work.name)
        work.listFiles().each { it.isDirectory() ? it.deleteDir() : it.delete() }
        origin.deleteDir()
        git(work.parentFile, 'init', '-q', '--bare', origin.path)
        // The branch name matters because the release test lists origin's dev tree.
        git(work, 'init', '-q', '-b', 'dev')
        assertTrue(new File(work, '.git').isDirectory())
        git(work, 'config', 'user.name', 'test')
        git(work, 'config', 'user.email', 'test@example.com')
        git(work, 'remote', 'add', 'origin', origin.path)
    }

    @BeforeEach
    void pointHome() {
        // user.home is a JVM-wide property, so it is saved here and put back after each test to
        // keep the temporary home from leaking into later tests.
        savedHome = System.getProperty('user.home')
        System.setProperty('user.home', home.path)
        new File(dir, 'build.gradle').text = example
    }

    @AfterEach
    void restoreHome() {
        System.setProperty('user.home', savedHome)
    }

    @Test
    void applyingAddsExtensionAndWiresTasks() {
        def project = Main.evaluate(dir)
        assertEquals('1.0.0', project.assembleConfig.versionName)
        def tasks = project.tasks
        assertEquals(['clean'], tasks.getByName('assembleRelease').dependencies)
        assertEquals(['assembleQa'], tasks.getByName('assembleQaApk').dependencies)
        assertEquals(['assembleRelease'], tasks.getByName('assembleReleaseApk').dependencies)
        assertEquals(['copyBuglyBakDir'], tasks.getByName('assembleQaApk').finalizers)
        assertEquals(['copyBuglyBakDir'], tasks.getByName('assembleReleaseApk').finalizers)
        assertNotNull(tasks.getByName('cleanGradleCache'))

        // With Qa dropped from the list, running assembleQaApk must fail, and
        // TaskContainer.getByName throws IllegalArgumentException naming any unknown task.
        new File(dir, 'build.gradle').text = example.replace("['Qa', 'Release']", "['Release']")
        def error = assertThrows(IllegalArgumentException) { Main.run(dir, ['assembleQaApk']) }
        assertTrue(error.message.contains('assembleQa'))
    }

    @Test
    void assembleQaApkCopiesApksUpIntoBakApk() {
        Main.run(dir, ['assembleQaApk'])
        // Running twice checks that output left by the first run does not break the second.
        Main.run(dir, ['assembleQaApk'])
        assertTrue(new File(dir, 'app/build/bakApk/app-qa.apk').isFile())
        assertFalse(new File(dir, 'app/releaseApkInfo').exists())
        assertFalse(new File(home, 'Documents').exists())
    }

    @Test
    void assembleReleaseApkSavesBacksUpAndTags() {
        // The release task needs git, so it runs in the repository folder rather than the
        // temporary one.
        new File(work, 'build.gradle').text = example
        def stale = new File(work, 'app/build/bakApk/old/old.apk')
        stale.parentFile.mkdirs()
        stale.text = 'old'

        Main.run(work, ['assembleReleaseApk'])

        assertFalse(stale.exists())
        assertEquals(['app-release.apk'], new File(work, 'app/releaseApkInfo/bakApk/baseApk').list() as List)
        assertTrue(new File(home, 'Documents/apk/example/1.0.0/app-release-1.0.0/app-release.apk').isFile())
        assertEquals('v1.0.0', git(origin, 'tag'))
        assertTrue(git(origin, 'ls-tree', '-r', '--name-only', 'dev').contains('app/releaseApkInfo/bakApk/baseApk/app-release.apk'))

        // After an extra uncommitted file and a second release, origin's v1.0.0 must still resolve
        // to local HEAD; ^{commit} peels an annotated tag to its commit.
        new File(work, 'note.txt').text = 'change'
        Main.run(work, ['assembleReleaseApk'])
        assertEquals(git(work, 'rev-parse', 'HEAD'), git(origin, 'rev-parse', 'v1.0.0^{commit}'))
    }

    @Test
    void copyBuglyBakDirAloneWithoutBakApkDoesNothing() {
        def printed = output { Main.run(dir, ['copyBuglyBakDir']) }
        assertFalse(printed.contains('createTag'))
        assertFalse(new File(dir, 'app').exists())
    }

    @Test
    void cleanGradleCacheDeletesOnlyConfiguredFolders() {
        def cache = new File(home, '.gradle/caches/modules-2/files-2.1')
        new File(cache, 'com.example.cached/1.0').mkdirs()
        new File(cache, 'com.example.kept').mkdirs()
        Main.run(dir, ['cleanGradleCache'])
        assertEquals(['com.example.kept'], cache.list() as List)

        // Without the cleanGradleDir setting, nothing in the cache may be deleted.
        new File(dir, 'build.gradle').text = example.replace("cleanGradleDir = ['com.example.cached']", '')
        Main.run(dir, ['cleanGradleCache'])
        assertTrue(new File(cache, 'com.example.kept').exists())
    }

    @Test
    void assembleTaskPrintsGreeting() {
        assertTrue(output { Main.run(dir, ['greet']) }.contains('hello from GreetingTask'))
    }

    static String output(Closure action) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        // Autoflush makes each println land in the buffer at once, and finally restores the real
        // stream even if the action throws.
        System.out = new PrintStream(out, true)
        try {
            action()
        } finally {
            System.out = saved
        }
        out.toString()
    }

    static String git(File dir, String... args) {
        def process = (['git', '-C', dir.path] + (args as List)).execute()
        // Reading standard output before waitFor keeps a full pipe from blocking the process.
        def text = process.text.trim()
        assertEquals(0, process.waitFor())
        text
    }
}
