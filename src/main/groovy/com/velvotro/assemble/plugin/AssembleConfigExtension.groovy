/*
 * Plain settings holder with three name strings and one untyped field; branchName starts as "dev"
 * unless set.
 */
package com.velvotro.assemble.plugin

class AssembleConfigExtension {
    String projectName
    String versionName
    String branchName = "dev"
    def cleanGradleDir
}
