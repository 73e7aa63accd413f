/*
 * Adds Android packaging tasks to a Gradle project and wires them around the existing assemble
 * tasks. The assembleQaApk and assembleReleaseApk tasks set the shared isBuildRelease flag after
 * their assemble dependency finishes. copyBuglyBakDir then runs as their finalizer and reads that
 * flag. On release it replaces the saved base apk, backs up app/build/bakApk under the user's
 * Documents folder, and commits, tags and pushes with git. On every run it then copies apks from
 * bakApk's subdirectories up into bakApk itself.
 */
package com.velvotro.assemble.plugin

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * 自动化打包插件
 */
class AssemblePlugin implements Plugin<Project> {
    def project
    def projectPath
    def separator = File.separator
    //要删除的 gradle 根节点
    String[] cleanGradleDir

    @Override
    void apply(Project project) {
        this.project = project

        // Defaults to false, so running copyBuglyBakDir on its own takes the non-release path
        // until an apk task overwrites the flag.
        this.project.ext.isBuildRelease = false

        /*当前项目的绝对路径 + separator */
        projectPath = project.rootProject.rootDir.path + File.separator

        // The extension's values are read only in afterEvaluate or at execution, so settings from
        // the build script are already applied.
        project.extensions.create("assembleConfig", AssembleConfigExtension)

        taskAssemble()

        taskCleanGradleCache()

        taskCopyBuglyBakDir()

        // Deferred because clean, assembleQa and assembleRelease come from other plugins and may
        // not exist yet. getByName throws if any named task is missing after evaluation.
        project.afterEvaluate {
            /*assembleRelease 之前强制 clean*/
            project.tasks.getByName("assembleRelease").dependsOn("clean")

            /*执行 assembleQaApk 之前先执行 assembleQa*/
            project.tasks.getByName("assembleQaApk").dependsOn("assembleQa")

            /*执行 assembleReleaseApk 之前先执行 assembleRelease*/
            project.tasks.getByName("assembleReleaseApk").dependsOn("assembleRelease")

            /* assembleQaApk 结束后执行 copyBuglyBakDir*/
            project.tasks.getByName("assembleQaApk").finalizedBy("copyBuglyBakDir")

            /* assembleReleaseApk 结束后执行 copyBuglyBakDir，release 时会把 apk 复制到 用户目录 ，和 git 打 tag 提交*/
            project.tasks.getByName("assembleReleaseApk").finalizedBy("copyBuglyBakDir")

            // Left null if the extension never sets cleanGradleDir, which makes cleanGradleCache a
            // no-op.
            cleanGradleDir = project.assembleConfig.cleanGradleDir
        }

    }

    /* 自定义 Task assembleQaApk 和 assembleReleaseApk*/
    def taskAssemble() {
        /* 自定义 Task assembleQaApk*/
        project.task("assembleQaApk") {
            doLast {
                printlnStart("assembleQaApk")
                // Runs in doLast after the assembleQa dependency and before the copyBuglyBakDir
                // finalizer, so the finalizer sees the flag for this build.
                project.isBuildRelease = false
            }
        }

        /* 自定义 Task assembleReleaseApk*/
        project.task("assembleReleaseApk") {
            doLast {
                printlnStart("assembleReleaseApk")
                project.isBuildRelease = true
            }
        }
    }

    /*清理 指定的gradle cache*/
    def taskCleanGradleCache() {
        return project.task("cleanGradleCache") {
            doLast {
                // Each cleanGradleDir entry is appended to this cache root. For example, the entry
                // "foo" deletes ~/.gradle/caches/modules-2/files-2.1/foo recursively.
                def cachePath = System.properties['user.home'] + separator + ".gradle" + separator + "caches" + separator + "modules-2" + separator + "files-2.1" + separator

                if (cleanGradleDir == null) {
                    return
                }

                for (int i = 0; i < cleanGradleDir.size(); i++) {

                    def delTemPath = cachePath + cleanGradleDir[i]

                    deleteFile(new File(delTemPath))
                }
            }
        }
    }


    /**
     * 处理 app/build/bakApk 下产生的 apk，release 版本会额外保存基包、备份到用户目录并打 tag
     */
    def taskCopyBuglyBakDir() {
        return project.task("copyBuglyBakDir") {
            doLast {
                printlnStart("copyBuglyBakDir")
                // Resolved from the root project directory, so it assumes an "app" module directly
                // under the root.
                def bakApkPath = projectPath + "app" + separator + "build" + separator + "bakApk"

                //外网release 版本 需要额外 处理的逻辑。
                if (project.isBuildRelease) {

                    // 清理 之前保存的 bakApk 包，只保留最新的。
                    cleanBuglyBakApk(projectPath)

                    //把 build 目录下的 bakApk 目录的文件复制到 /app/releaseApkInfo/bakApk/baseApk 下面
                    def saveReleaseBaseApkPath = projectPath + "app" + separator + "releaseApkInfo" + separator + "bakApk" + separator + "baseApk"

                    //把 base apk 放在 releaseApkInfo /baseApk 下面，不保持层级关系
                    copyFile(bakApkPath, saveReleaseBaseApkPath, false)


                    //release 版本 把apk 备份到 用户目录下
                    def apkBackupPath = System.properties['user.home'] + separator + "Documents" + separator + "apk" + separator + project.assembleConfig.projectName + separator + project.assembleConfig.versionName

                    // Files.copy without options fails when the target exists, so the directory
                    // for this version is cleared before copying again.
                    deleteFile(new File(apkBackupPath))
                    copyFile(bakApkPath, apkBackupPath)

                    //维护 release tag
                    createTag(project.assembleConfig.versionName)
                }

                //把各子目录下的 apk 复制到 bakApk 目录下
                copyPgyApk(bakApkPath)

                println("assemblePlugin end .")
            }
        }
    }

    /**
     * app/build/bakApk 存在时，删除之前保存的 /app/releaseApkInfo/bakApk
     * @param projectPath
     */
    def cleanBuglyBakApk(String projectPath) {
        // Deletes the saved releaseApkInfo/bakApk copy only when a fresh build/bakApk exists.
        // Without new output, the previous base apk is kept.
        printlnStart("cleanBuglyBakApk")

        def bakApkPath = projectPath + "app" + separator + "build" + separator + "bakApk"

        def paths = Paths.get(bakApkPath)
        if (!Files.exists(paths)) {
            println("---> " + bakApkPath + " 文件不存在。")
            return
        }

        def saveReleasePath = projectPath + "app" + separator + "releaseApkInfo" + separator + "bakApk"

        def savePath = Paths.get(saveReleasePath)
        if (Files.exists(savePath)) {
            deleteFile(new File(saveReleasePath))
        }
    }

    /**
     * Builds the tag by prefixing "v", so versionName 2.3.0 gives v2.3.0. The -f flags move an
     * existing tag of that name, locally and on origin. The five commands run in order, and a
     * failing one does not stop the rest.
     */
    def createTag(String versionName) {
        printlnStart("createTag")
        def tagName = "v" + versionName
        def cmdAddFile = "git add ."
        def cmdCommit = 'git commit -m 打生产包提交记录，可通过该节点获取基包。'
        def cmdCreateTag = "git tag -f " + tagName
        def cmdPushTag = "git push -f origin " + tagName
        def cmdPushDev = "git push origin " + project.assembleConfig.branchName

        execCmd(cmdAddFile)
        execCmd(cmdCommit)
        execCmd(cmdCreateTag)
        execCmd(cmdPushTag)
        execCmd(cmdPushDev)
    }

    def execCmd(String cmd) {
        // Reading text waits for the process's standard output to close. Only stdout is captured,
        // so error output is not printed here.
        def result = cmd.execute().text.trim()
        println("exec cmd : " + cmd)
        println("exec cmd result :" + result)
    }

    /**
     * 查找适合复制到蒲公英的 apk , 必须 在以版本名称 命名的目录下。
     * @param bakApkPath
     */
    def copyPgyApk(String bakApkPath) {
        printlnStart("copyPgyApk")
        def file = new File(bakApkPath)
        if (!file.exists()) return
        if (!file.isDirectory()) return


        // Searches just one level down. An apk inside a direct subdirectory is copied to the top
        // of bakApk under the same name, replacing a file of that name left there by an earlier build.
        // Any name containing ".apk" matches.
        file.listFiles().each { temFile ->
            if (temFile.isDirectory()) {
                temFile.listFiles().each { temChildFile ->
                    if (temChildFile.getName().indexOf(".apk") != -1) {
                        Files.copy(Paths.get(temChildFile.getAbsolutePath()), Paths.get(bakApkPath + File.separator + temChildFile.getName()), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }

    /**
     * Deletes children first because File.delete does not remove a non-empty directory. The result
     * of delete is ignored, so the message is printed even if deletion failed.
     */
    def deleteFile(File file) {
        if (!file.exists()) {
            return
        }
        if (file.isDirectory()) {
            file.listFiles().each { temFile ->
                deleteFile(temFile)
            }
        }
        file.delete()
        println("del file : " + file.getAbsolutePath())
    }

    /**
     * 复制文件夹下面的所有文件。
     * isHierarchy 为false时，文件夹 复制到savePath 后，不保持层级关系。
     * @param sourcePath
     * @param savePathDir
     */
    def copyFile(String sourcePath, String savePathDir, boolean isHierarchy = true) {
        def file = new File(sourcePath)
        if (!file.exists()) {
            return
        }

        if (!Files.exists(Paths.get(savePathDir))) {
            Files.createDirectories(Paths.get(savePathDir))
        }

        //复制文件
        if (!file.isDirectory()) {
            Files.copy(Paths.get(file.getAbsolutePath()), Paths.get(savePathDir + File.separator + file.getName()))
            return
        }

        //复制文件夹
        def dirPath = savePathDir
        file.listFiles().each { temFile ->
            if (temFile.isDirectory()) {
                if (isHierarchy) {
                    dirPath = savePathDir + File.separator + temFile.getName()
                }
                copyFile(temFile.getAbsolutePath(), dirPath, isHierarchy)
            } else {
                Files.copy(Paths.get(temFile.getAbsolutePath()), Paths.get(savePathDir + File.separator + temFile.getName()))
            }
        }

    }

    /**
     * Prints the start marker used by each step.
     */
    def printlnStart(String text) {
        println("run " + text + " ...")
    }
}
