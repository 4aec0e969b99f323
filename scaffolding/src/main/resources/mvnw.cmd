@echo off
rem Maven wrapper: runs the Maven under MAVEN_HOME, else the mvn on the PATH. It downloads nothing.
if not "%MAVEN_HOME%"=="" (
  "%MAVEN_HOME%\bin\mvn.cmd" %*
) else (
  mvn.cmd %*
)
exit /b %ERRORLEVEL%
