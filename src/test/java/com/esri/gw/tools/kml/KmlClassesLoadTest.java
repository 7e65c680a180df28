/*
 * Forces every class compiled into the kml package to initialise and fails with the names of those
 * that throw. It walks the directory that holds Utils's compiled class, turns each .class path
 * into a binary class name and keeps the names whose loading throws.
 */
package com.esri.gw.tools.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class KmlClassesLoadTest
{
    @Test
    void everyKmlClassLoadsWithItsEmptyStringTables() throws Exception
    {
        // the string tables decode empty text: a decoder that touched the first char before checking the length
        // failed the class's initialisation
        final Path classes = Paths.get(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final List<String> failed;
        try(Stream<Path> files = Files.walk(classes.resolve("com/esri/gw/tools/kml")))
        {
            failed = files.filter(f -> f.toString().endsWith(".class"))
                .map(f -> classes.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", ""))
                .filter(name -> {
                    try
                    {
                        // Passing true runs the static initialisers, so a failing one shows here
                        // rather than at first use.
                        Class.forName(name, true, Utils.class.getClassLoader());
                        return false;
                    }
                    catch(Throwable e)
                    {
                        // Catching Throwable is needed because a failed initialiser surfaces as an
                        // Error such as ExceptionInInitializerError, not an Exception.
                        return true;
                    }
                })
                .collect(Collectors.toList());
        }
        // Comparing with an empty list makes a failure print the names that did not load.
        assertEquals(List.of(), failed);
    }
}
