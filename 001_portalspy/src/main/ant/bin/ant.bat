@echo off
rem Runs Ant from the jars in %ANT_HOME%\lib with the Java in %JAVA_HOME% (both set by the client, AntOutlineTree).
if "%ANT_HOME%"=="" set "ANT_HOME=%~dp0.."
set "JAVACMD=java"
if not "%JAVA_HOME%"=="" set "JAVACMD=%JAVA_HOME%\bin\java"
"%JAVACMD%" -classpath "%ANT_HOME%\lib\ant-launcher.jar" "-Dant.home=%ANT_HOME%" org.apache.tools.ant.launch.Launcher %*
