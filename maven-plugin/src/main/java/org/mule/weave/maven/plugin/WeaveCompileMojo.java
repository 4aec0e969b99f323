/*
 * Runs as a Maven goal that walks the DataWeave source folder, parses and validates every .dwl
 * file, and fails the build when any file reports errors. execute builds isolated classloaders
 * over the project classpath, a resolver chain over the source folder and that classpath, the
 * component managers and the parsing services, then hands them to the recursive validate, which
 * calls parse for each file. parse configures a per-file parsing context from the mojo parameters,
 * lets compile choose parse-only or full validation, and logs the resulting errors and warnings.
 * When binary compilation is on, binaryCompile and generateValidateBinaryFile write a binary form
 * into the classes directory and check that it reads back to the same AST. The classpath resolver
 * field exists only while execute runs and records which resolved modules have no binary
 * counterpart.
 */
package org.mule.weave.maven.plugin;

import com.garletia.weave.compiler.WeaveBinaryCompiler;
import com.garletia.weave.component.generator.WeaveComponentDescriptorGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.mule.weave.v2.api.tooling.message.ValidationMessage;
import org.mule.weave.v2.module.commons.java.ClassLoaderService;
import org.mule.weave.v2.module.commons.java.ClassLoaderService$;
import org.mule.weave.v2.parser.DocumentParser;
import org.mule.weave.v2.parser.Message;
import org.mule.weave.v2.parser.MessageCollector;
import org.mule.weave.v2.parser.ast.AstNode;
import org.mule.weave.v2.parser.ast.module.ModuleNode;
import org.mule.weave.v2.parser.ast.structure.DocumentNode;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;
import org.mule.weave.v2.parser.component.ComponentDescriptor;
import org.mule.weave.v2.parser.component.ComponentManager;
import org.mule.weave.v2.parser.component.CompositeComponentManager;
import org.mule.weave.v2.parser.component.DefaultComponentManager;
import org.mule.weave.v2.parser.location.WeaveLocation;
import org.mule.weave.v2.parser.phase.ModuleLoader;
import org.mule.weave.v2.parser.phase.ModuleLoaderManager;
import org.mule.weave.v2.parser.phase.ModuleParsingPhasesManager;
import org.mule.weave.v2.parser.phase.ParsingContext;
import org.mule.weave.v2.parser.phase.ParsingResult;
import org.mule.weave.v2.parser.phase.ParsingServiceManager;
import org.mule.weave.v2.parser.phase.ParsingServiceManagerProvider;
import org.mule.weave.v2.parser.phase.PhaseResult;
import org.mule.weave.v2.parser.phase.ScopeGraphResult;
import org.mule.weave.v2.parser.phase.TypeCheckingResult;
import org.mule.weave.v2.parser.phase.UserDefinedParsingServiceManagerProvider;
import org.mule.weave.v2.runtime.WeaveCompiler;
import org.mule.weave.v2.sdk.ChainedWeaveResourceResolver;
import org.mule.weave.v2.sdk.NameIdentifierHelper;
import org.mule.weave.v2.sdk.ParsingContextFactory;
import org.mule.weave.v2.sdk.WeaveResource;
import org.mule.weave.v2.sdk.WeaveResourceFactory;
import org.mule.weave.v2.sdk.WeaveResourceResolver;
import org.mule.weave.v2.sdk.WeaveResourceResolverAware;
import org.mule.weave.v2.utils.AstEmitter;
import org.mule.weave.v2.utils.WeaveFile;
import org.mule.weave.v2.versioncheck.SVersion;

import scala.Option;
import scala.Predef;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * Bound to the compile phase by default; dependency resolution at compile-plus-runtime scope has
 * those artifacts resolved before execute runs, and the "always" strategy runs the goal on every
 * matching execution.
 */
@Mojo(
      name = "compile",
      defaultPhase = LifecyclePhase.COMPILE,
      requiresDependencyCollection = ResolutionScope.COMPILE_PLUS_RUNTIME,
      requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME,
      executionStrategy = "always"
)
@Execute(goal = "compile")
public class WeaveCompileMojo extends AbstractWeaveMojo {

    /**
     * Compared with FilenameUtils.getExtension, which returns the extension without its dot, so
     * the constant must not start with one.
     */
    private static final String DW_EXTENSION = "dwl";
    /**
     * This parameter controls which phase of validation is used for raw DataWeave mapping files,
     * e.g. simpleValidator.dwl.
     *
     * @parameter defaultValue="PARSING"
     */
    @Parameter(defaultValue = "PARSING", required = false, readonly = false)
    protected ValidationPhase mappingValidation = ValidationPhase.PARSING;

    /**
     * This parameter controls which phase of validation is used for raw DataWeave modules files,
     * e.g. mod1/mod2.dwl.
     *
     * @parameter defaultValue="FULL"
     */
    @Parameter(defaultValue = "FULL", required = false, readonly = false)
    protected ValidationPhase modulesValidation = ValidationPhase.PARSING;


    /**
     * List of variables that will be ignored for resolving unknown variables/functions errors. That means that the declared variables
     * in this list will not raise compilation errors if they cannot be resolved. Variable names must use fully qualified names to
     * avoid collisions, e.g.: `myModule::MyVariable`.
     *
     * @parameter
     */
    @Parameter(name = "implicitInputs")
    protected List<String> implicitInputs = new ArrayList<>();


    /**
     * Set the language level that will be used for compilation
     *
     * @parameter
     */
    @Parameter(name = "languageLevel")
    protected String languageLevel = null;

    /**
     * Whether warnings resolving dependencies should be printed
     *
     * @parameter
     */
    @Parameter(name = "logDependenciesWarnings", defaultValue = "false")
    protected Boolean logDependenciesWarnings = false;

    /**
     * Whether compilation should also compile .dwl source file to binary format
     *
     * @parameter
     */
    @Parameter(name = "binaryCompilation", defaultValue = "false")
    protected Boolean binaryCompilation = false;

    /**
     * Whether compilation of module should check if its dependencies are binary compiled
     *
     * @parameter
     */
    @Parameter(name = "checkDependenciesBinaryCompiled", defaultValue = "false")
    protected Boolean checkDependenciesBinaryCompiled = false;

    /**
     * Whether compilation should disable Common Sub Expression Elimination
     *
     * @parameter
     */
    @Parameter(name = "disableCommonsSubExpressionElimination", defaultValue = "false")
    protected Boolean disableCommonsSubExpressionElimination = false;

    /**
     * Whether the compilation should enable the taint analysis for the static analyzer
     *
     * @parameter
     */
    @Parameter(name = "cryptoTaintAnalysisSettings")
    protected WeaveTaintAnalysisSettings cryptoTaintAnalysisSettings = null;

    /**
     * @parameter default-value="${project.build.outputDirectory}"
     */
    @Parameter(defaultValue = "${project.build.outputDirectory}")
    protected File classesDirectory;

    /**
     * Assigned at the start of the try block in execute and cleared in its finally block, so
     * binaryCompile can only use it while execute is running. Its list of modules lacking binaries
     * grows for the whole run, not per file.
     */
    private ClassLoaderResourceResolver classLoaderResourceResolver;

    /**
     * validate all DataWeave files found on given directory for given engine version.
     *
     * @throws MojoFailureException   if errors occur during compilation of dwl sources. These will be with error message
     * @throws MojoExecutionException if any other problem occurs compiling the DataWeave files
     */
    @Override
    public void execute() throws MojoFailureException, MojoExecutionException {
        getLog().info(String.format("Start Compiling DataWeave: `%s`", this.project.getName()));
        // Each classpath entry becomes a file URL; a malformed one aborts the goal with an
        // unchecked exception wrapping the MalformedURLException.
        List<String> compileClasspathElements = super.compileClasspathElements();
        URL[] classpathUrls = compileClasspathElements.stream().map(s -> {
            try {
                return new File(s).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }).toArray(URL[]::new);


        // A descriptor of the project's own components is built from the source folder under the
        // artifact id, and the DefaultComponentManager serves it as a one-element Scala sequence
        // through a supplier.
        final ComponentDescriptor projectComponentDescriptor = WeaveComponentDescriptorGenerator.generateDescriptor(this.project.getArtifactId(), this.sourceFolder);
        final DefaultComponentManager manager = new DefaultComponentManager(() -> JavaConverters.collectionAsScalaIterable(List.of(projectComponentDescriptor)).toSeq());

        // Both classloaders see the same URLs. The resource loader has a null parent, so lookups
        // go to the project classpath rather than the plugin's own jars; the service loader is
        // parented by ModuleLoader's loader, so implementations found by ServiceLoader share that
        // type with the plugin. Both are closed when the block ends, so nothing built on them may
        // be used afterwards.
        try (URLClassLoader resourceClassLoader = new URLClassLoader(classpathUrls, null);
                URLClassLoader serviceClassLoader = new URLClassLoader(classpathUrls, ModuleLoader.class.getClassLoader());) {
            this.classLoaderResourceResolver = new ClassLoaderResourceResolver(resourceClassLoader);
            // The source folder resolver is placed ahead of the classpath resolver in the chain;
            // the same chain is later handed to discovered loaders, so every lookup uses this one
            // order.
            final ChainedWeaveResourceResolver weaveResourceResolver = new ChainedWeaveResourceResolver(JavaConverters.collectionAsScalaIterable(
                    Arrays.<WeaveResourceResolver>asList(
                            new FolderResourceResolver(this.sourceFolder),
                            this.classLoaderResourceResolver
                    )).toSeq());
            final Seq<ModuleLoader> loaders = JavaConverters.collectionAsScalaIterable(Collections.singletonList(ModuleLoader.apply(weaveResourceResolver))).toSeq();
            // Components found on the classpath are combined with the project descriptor built
            // above.
            final ComponentManager componentManager = new CompositeComponentManager(JavaConverters.collectionAsScalaIterable(List.of(
                    ComponentManager.apply(this.classLoaderResourceResolver),
                    manager
            )).toSeq());
            // Services are keyed by their interface class; the ClassLoaderService wraps the
            // null-parent resource loader, so class lookups from scripts use the project
            // classpath.
            Map<Class<?>, Object> services = new HashMap<>();
            services.put(ClassLoaderService.class, ClassLoaderService$.MODULE$.apply(resourceClassLoader));
            // The provider takes an immutable Scala map, so the Java map is wrapped as a mutable
            // Scala map and then copied with toMap.
            final ParsingServiceManagerProvider serviceProvider = new UserDefinedParsingServiceManagerProvider(
                    ((scala.collection.mutable.Map) JavaConverters.mapAsScalaMapConverter(services).asScala()).toMap(Predef.conforms())
            );
            final ParsingServiceManager parsingServiceManager = new ParsingServiceManager(serviceProvider);
            // The manager gets the single chained-resolver loader eagerly plus a supplier that
            // discovers extra loaders through ServiceLoader on the service classloader.
            final ModuleParsingPhasesManager moduleParsingPhasesManager = ModuleParsingPhasesManager.apply(ModuleLoaderManager.apply(loaders, () -> {
                Iterator<ModuleLoader> iterator = ServiceLoader.load(ModuleLoader.class, serviceClassLoader).iterator();
                ArrayList<ModuleLoader> modules = new ArrayList<>();
                while (iterator.hasNext()) {
                    ModuleLoader next = iterator.next();
                    // Discovered loaders that accept a resolver are given the same chain, so they
                    // find modules in the source folder and on the classpath like the built-in
                    // loader.
                    if (next instanceof WeaveResourceResolverAware) {
                        ((WeaveResourceResolverAware) next).resolver(weaveResourceResolver);
                    }
                    modules.add(next);
                }
                return JavaConverters.collectionAsScalaIterable(modules).toSeq();
            }));
            // An empty name marks the root, so files directly in the source folder get bare
            // identifiers with no separator prefix.
            int numberOfError = validate(this.sourceFolder, "", moduleParsingPhasesManager, componentManager, parsingServiceManager);
            moduleParsingPhasesManager.invalidateAll();

            if (numberOfError > 0) {
                //We do not provide extra information about the error, because it will be added on the log
                throw new MojoFailureException(String.format("Compilation failure %s errors found.", numberOfError));
            }
        } catch (IOException e) {
        } finally {
            // Cleared here so no resolver tied to the closed classloader is left on the mojo after
            // an exception or a normal return.
            this.classLoaderResourceResolver = null;
        }

        getLog().info(String.format("DataWeave `%s` successfully compiled", this.project.getName()));
    }


    /**
     * Walks the tree depth-first and returns the sum of error counts from parse. The name argument
     * collects the directory path as an identifier prefix; for source/a/b/c.dwl the recursion
     * passes "a", then "a" + SEPARATOR + "b", and the file becomes that prefix + SEPARATOR + "c".
     */
    private int validate(File sourceDir, String name, ModuleParsingPhasesManager moduleParsingPhasesManager, ComponentManager componentManager, ParsingServiceManager parsingServiceManager) {
        int errors = 0;
        // listFiles returns null for a non-directory or on an I/O error; both are treated as an
        // empty folder. The order of the returned entries is not defined, so files may be
        // processed in any order.
        File[] child = Optional.ofNullable(sourceDir.listFiles()).orElse(new File[0]);
        for (File file : child) {
            if (isDWFile(file)) {
                getLog().debug(String.format("Compiling %s", file.getAbsolutePath()));
                // We need to build the name identifier
                final String basename = FilenameUtils.getBaseName(file.getName());
                // The identifier is built from the extension-less base name, so "c.dwl"
                // contributes "c".
                errors = errors + parse(NameIdentifier.apply(nameIdentifier(name, basename), Option.empty()), file, moduleParsingPhasesManager, componentManager, parsingServiceManager);
            } else if (file.isDirectory()) {
                errors = errors + validate(file, nameIdentifier(name, file.getName()), moduleParsingPhasesManager, componentManager, parsingServiceManager);
            }
        }
        return errors;
    }

    /**
     * A null file yields false. The comparison is case-sensitive, so a file ending in ".DWL" is
     * neither parsed nor descended into.
     */
    private boolean isDWFile(File file) {
        return Optional.ofNullable(file)
                .map(f -> DW_EXTENSION.equals(FilenameUtils.getExtension(f.getName())))
                .orElse(false);
    }

    /**
     * For name "a" and moduleName "b" the result is "a", the separator, then "b"; with an empty
     * name it is just "b".
     */
    private String nameIdentifier(String name, String moduleName) {
        if (name.isEmpty()) {
            return moduleName;
        } else {
            return name + NameIdentifier.SEPARATOR() + moduleName;
        }
    }

    /**
     * Returns this file's error count. A fresh parser and parsing context are built for each file,
     * so settings applied below never carry over between files.
     */
    private int parse(NameIdentifier identifier, File file, ModuleParsingPhasesManager moduleParsingPhasesManager,
                      ComponentManager componentManager, ParsingServiceManager parsingServiceManager) {
        //1) Create the document parser
        DocumentParser documentParser = new DocumentParser(15);

        //2) create a parsing context
        ParsingContext parsingContext = ParsingContextFactory.createParsingContext(identifier,
                moduleParsingPhasesManager,
                componentManager, parsingServiceManager);
        // We add the implicit inputs into the parsing context
        for (String implicitInput : this.implicitInputs) {
            // Each configured name is registered with no type, which keeps unresolved references
            // to it from being reported as errors.
            parsingContext.addImplicitInput(implicitInput, Option.empty());
        }

        // Left unset, the context keeps whatever language level it was created with; otherwise the
        // parsed Option replaces it.
        if (this.languageLevel != null) {
            Option<SVersion> sVersionOption = SVersion.fromString(this.languageLevel);
            parsingContext.languageLevel_$eq(sVersionOption);
        }

        // Boolean.TRUE.equals is used on these wrapper fields so a null configured value counts as
        // false rather than throwing.
        if (Boolean.TRUE.equals(this.disableCommonsSubExpressionElimination)) {
            parsingContext.disableCommonSubExpressionElimination();
        }

        // Taint analysis needs both a settings object and an explicit enabled value of true; the
        // algorithm and module lists are set only in that case.
        if (this.cryptoTaintAnalysisSettings != null) {
            Boolean enabled = this.cryptoTaintAnalysisSettings.getEnabled();
            if (Boolean.TRUE.equals(enabled)) {
                String[] insecureAlgorithms = this.cryptoTaintAnalysisSettings.getInsecureAlgorithmsAsList();
                NameIdentifier[] sensitiveModules = this.cryptoTaintAnalysisSettings.getSensitiveModulesAsList();
                parsingContext.enableCryptoTaintAnalysis();
                parsingContext.setCryptoInsecureAlgorithms(insecureAlgorithms);
                parsingContext.setCryptoSensitiveModules(sensitiveModules);
            }
        }

        WeaveResource input = WeaveResourceFactory.fromFile(file);

        MessageCollector messages = compile(identifier, documentParser, input, file, parsingContext);

        // Each error is logged with the compiled file's canonical path and the message's start
        // line and column; a failure to get the canonical path skips that line without stopping
        // the loop.
        scala.collection.Iterator<Tuple2<WeaveLocation, Message>> errors = messages.errorMessages().toIterator();
        while (errors.hasNext()) {
            final Tuple2<WeaveLocation, Message> next = errors.next();
            final WeaveLocation weaveLocation = next._1;
            try {
                getLog().error(String.format("%s: [%s, %s]\n%s at %s", file.getCanonicalPath(), weaveLocation.startPosition().line(), weaveLocation.startPosition().column(), next._2.message(), weaveLocation.locationString()));
            } catch (IOException e) {
                //Do nothing
            }
        }
        scala.collection.Iterator<Tuple2<WeaveLocation, Message>> warnings = messages.warningMessages().toIterator();
        while (warnings.hasNext()) {
            final Tuple2<WeaveLocation, Message> next = warnings.next();
            final WeaveLocation weaveLocation = next._1;
            // The warning's resource name is mapped to a path under the source folder; if no such
            // file exists the warning is treated as coming from a dependency.
            final File source = new File(this.sourceFolder, NameIdentifierHelper.toWeaveFilePath(weaveLocation.resourceName()));
            boolean messageFromDependency = !source.exists();
            // Dependency warnings are dropped unless logDependenciesWarnings is true. Kept
            // warnings are still printed against the file being compiled, not the file they came
            // from.
            if (messageFromDependency && !Boolean.TRUE.equals(this.logDependenciesWarnings)) {
                continue;
            }
            try {
                getLog().warn(String.format("%s: [%s, %s]\n%s at %s", file.getCanonicalPath(), weaveLocation.startPosition().line(), weaveLocation.startPosition().column(), next._2.message(), weaveLocation.locationString()));
            } catch (IOException e) {
                //Do nothing
            }
        }
        // Only errors are counted; warnings never raise the total that execute checks against
        // zero.
        return messages.errorMessages().length();
    }

    /**
     * Parses once, then picks the validation depth by node type: a ModuleNode follows
     * modulesValidation, anything else follows mappingValidation. FULL reruns every phase from the
     * input, including parsing again; otherwise verification is switched off on the context and
     * the parse messages are used. When parsing produces no AST, its messages are returned
     * straight away.
     */
    private MessageCollector compile(NameIdentifier identifier, DocumentParser documentParser, WeaveResource input, File inputFile, ParsingContext parsingContext) {
        PhaseResult<ParsingResult<AstNode>> parseResult = documentParser.parse(input, parsingContext);

        MessageCollector messages;
        if (parseResult.hasResult()) {
            ParsingResult<AstNode> result = parseResult.getResult();
            if (result.astNode() instanceof ModuleNode) {
                if (this.modulesValidation == ValidationPhase.FULL) {
                    PhaseResult<TypeCheckingResult<? extends AstNode>> typeCheckingResultPhaseResult = documentParser.runAllPhases(input, parsingContext);
                    messages = typeCheckingResultPhaseResult.messages();
                } else {
                    // The flag stays set on this context, which binaryCompile reuses below.
                    parsingContext.skipVerification_$eq(true);
                    messages = parseResult.messages();
                }
            } else {
                if (this.mappingValidation == ValidationPhase.FULL) {
                    PhaseResult<TypeCheckingResult<? extends AstNode>> typeCheckingResultPhaseResult = documentParser.runAllPhases(input, parsingContext);
                    messages = typeCheckingResultPhaseResult.messages();
                } else {
                    parsingContext.skipVerification_$eq(true);
                    messages = parseResult.messages();
                }
            }
            // Check if has other compilation
            if (Boolean.TRUE.equals(this.binaryCompilation) && !messages.hasErrors()) {
                messages = binaryCompile(identifier, inputFile, input, result.astNode(), parsingContext);
            }
        } else {
            messages = parseResult.messages();
        }
        return messages;
    }

    /**
     * Returns a new collector in every branch. A missing classes directory yields one error placed
     * at the parsed root node and nothing is written. Otherwise a module is pre-compiled with
     * preCompileModule and any other document with preCompile, and both branches do the same
     * dependency check and binary write.
     */
    private MessageCollector binaryCompile(NameIdentifier identifier, File inputFile, WeaveResource input, AstNode parserAstNode, ParsingContext parsingContext) {
        getLog().info("Generating binary compilation file for resource: " + inputFile.getAbsolutePath());
        MessageCollector messages = MessageCollector.apply();
        if (!this.classesDirectory.exists()) {
            messages.addErrorValidationMessage(new ValidationMessage(
                    Message.apply("BinaryCompilationMissingTargetFolder", String.format("Could not generate binary compilation file for resource: %s due to classesDirectory doesn't exist: '%s'", inputFile.getAbsolutePath(), this.classesDirectory), () -> "Compilation"),
                    parserAstNode.location()));
        } else {
            if (parserAstNode instanceof ModuleNode) {
                PhaseResult<ScopeGraphResult<ModuleNode>> preCompilationResultPhaseResult = WeaveCompiler.preCompileModule(input, parsingContext);
                messages = preCompilationResultPhaseResult.messages();
                // The list holds every classpath-resolved module found so far in this run that has
                // no binary file, not only this file's own imports.
                List<NameIdentifier> modulesWithoutBinaryCompilation = this.classLoaderResourceResolver.getModulesWithoutBinaryCompilation();
                // The dependency error is added only when checkDependenciesBinaryCompiled is true;
                // the module list is printed with List.toString here.
                if (Boolean.TRUE.equals(this.checkDependenciesBinaryCompiled) && !modulesWithoutBinaryCompilation.isEmpty()) {
                    messages.addErrorValidationMessage(new ValidationMessage(
                            Message.apply("BinaryCompilationMissingBinaryModuleDependency", String.format("There was an error compiling to binary resource: '%s', it depends on modules: %s which are not binary compiled.", identifier, modulesWithoutBinaryCompilation), () -> "Compilation"),
                            parserAstNode.location()));
                }
                // The binary is generated only when pre-compilation produced an AST and reported
                // no errors.
                if (!preCompilationResultPhaseResult.hasErrors() && preCompilationResultPhaseResult.hasResult()) {
                    final AstNode compileNode = preCompilationResultPhaseResult.getResult().astNode();
                    generateValidateBinaryFile(identifier, inputFile, input, compileNode, messages);
                }
            } else {
                PhaseResult<ScopeGraphResult<DocumentNode>> preCompilationResultPhaseResult = WeaveCompiler.preCompile(input, parsingContext);
                messages = preCompilationResultPhaseResult.messages();
                // Same check as the module branch, but the names are joined as "[a, b]" instead of
                // relying on List.toString.
                List<NameIdentifier> modulesWithoutBinaryCompilation = this.classLoaderResourceResolver.getModulesWithoutBinaryCompilation();
                if (Boolean.TRUE.equals(this.checkDependenciesBinaryCompiled) && !modulesWithoutBinaryCompilation.isEmpty()) {
                    messages.addErrorValidationMessage(new ValidationMessage(
                            Message.apply("BinaryCompilationMissingBinaryModuleDependency", String.format("There was an error compiling to binary resource: '%s', it depends on modules: %s which are not binary compiled.", identifier, modulesWithoutBinaryCompilation.stream().map(NameIdentifier::name).collect(Collectors.joining(", ", "[", "]"))), () -> "Compilation"),
                            parserAstNode.location()));
                }
                if (!preCompilationResultPhaseResult.hasErrors() && preCompilationResultPhaseResult.hasResult()) {
                    final AstNode compileNode = preCompilationResultPhaseResult.getResult().astNode();
                    generateValidateBinaryFile(identifier, inputFile, input, compileNode, messages);
                }
            }
        }
        return messages;
    }

    /**
     * Writes the binary through toBinary, reads it back as an AST, prints both trees with the same
     * emitter settings and compares the strings. A mismatch logs both trees at debug level and
     * adds an error located at the compiled node; a match adds nothing.
     */
    private void generateValidateBinaryFile(NameIdentifier identifier, File inputFile, WeaveResource input, AstNode compileNode, MessageCollector messages) {
        File binaryFile = WeaveBinaryCompiler.toBinary(compileNode, inputFile, this.sourceFolder, this.classesDirectory);
        AstNode deserializedNode =
                WeaveBinaryCompiler.toAstNode(binaryFile, input, identifier);
        getLog().debug("Validating binary compilation AST for input: " + inputFile.getAbsolutePath());
        AstEmitter astEmitter = new AstEmitter(true, false, true, true);
        String deserializedAstNodeString = astEmitter.print(deserializedNode);
        String compiledNodeString = astEmitter.print(compileNode);
        if (!deserializedAstNodeString.equals(compiledNodeString)) {
            getLog().debug("Compiled AST node: " + "\n" + compiledNodeString);
            getLog().debug("Binary deserialized compiled AST node: " + "\n" + deserializedAstNodeString);
            messages.addErrorValidationMessage(new ValidationMessage(
                    Message.apply("BinaryCompilationDoNotMatchASTFromSource", "The AST after being compiled to binary is not matching the AST from parsing phase. This is a bug.", () -> "Compilation"),
                    compileNode.location()));
        }
    }

    /**
     * Serves modules from the null-parent classloader. Each resolve by name, except names under
     * META-INF, also checks for a binary twin of the module and records the name when none is
     * found.
     */
    private static class ClassLoaderResourceResolver implements WeaveResourceResolver {

        private final URLClassLoader urlClassLoader;
        private final List<NameIdentifier> missingBinaryCompiledModules = new ArrayList<>();

        public ClassLoaderResourceResolver(URLClassLoader urlClassLoader) {
            this.urlClassLoader = urlClassLoader;
        }

        /**
         * Names starting with this prefix skip the binary check.
         */
        private static final String META_INF_PREFIX = "META-INF" + NameIdentifier.SEPARATOR();

        @Override
        public Option<WeaveResource> resolve(NameIdentifier name) {
            // The identifier becomes a slash-separated file path, which is the separator
            // classloader resource names use.
            final String weaveFilePath = NameIdentifierHelper.toWeaveFilePath(name, "/");
            if (!name.name().startsWith(META_INF_PREFIX)) {
                checkBinaryCompiledFile(name, weaveFilePath);
            }
            return resolvePath(weaveFilePath);
        }

        @Override
        public Option<WeaveResource> resolvePath(String path) {
            // Classloader resource names take no leading slash, so one is removed; "/a/b.dwl"
            // becomes "a/b.dwl".
            String weaveFilePath = path.startsWith("/") ? path.substring(1) : path;
            Option<URL> maybeUrl = resolveUrl(weaveFilePath);
            return maybeUrl.map(WeaveResourceFactory::fromUrl);
        }

        @Override
        public Seq<WeaveResource> resolveAll(NameIdentifier name) {
            String weaveFilePath = NameIdentifierHelper.toWeaveFilePath(name, "/");
            try {
                // getResources returns every match across the classpath, so the same module path
                // in several jars yields several resources; an I/O failure is rethrown unchecked.
                Enumeration<URL> resources = this.urlClassLoader.getResources(weaveFilePath);
                List<WeaveResource> result = Collections.list(resources).stream().map(WeaveResourceFactory::fromUrl).collect(Collectors.toList());
                return JavaConverters.<WeaveResource>collectionAsScalaIterable(result).toSeq();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Looks for a resource with the binary extension in place of the source one;
         * String.replace changes every occurrence of the source extension in the path. A missing
         * resource records the name, repeats included.
         */
        private void checkBinaryCompiledFile(NameIdentifier name, String path) {
            String weaveFilePath = path.startsWith("/") ? path.substring(1) : path;
            if (resolveUrl(weaveFilePath.replace(WeaveFile.fileExtension(), WeaveFile.binaryFileExtension())).isEmpty()) {
                this.missingBinaryCompiledModules.add(name);
            }
        }

        private Option<URL> resolveUrl(String weaveFilePath) {
            return Option.apply(this.urlClassLoader.getResource(weaveFilePath));
        }

        public List<NameIdentifier> getModulesWithoutBinaryCompilation() {
            // Duplicates are removed by equality, keeping the first occurrence order; the stored
            // list itself is never cleared.
            return this.missingBinaryCompiledModules.stream().distinct().collect(Collectors.toList());
        }
    }

    /**
     * Resolves modules to files under the source folder, read as UTF-8 and named by the file's
     * URL.
     */
    private static class FolderResourceResolver implements WeaveResourceResolver {

        private final File sourceFolder;

        public FolderResourceResolver(File sourceFolder) {
            this.sourceFolder = sourceFolder;
        }

        @Override
        public Option<WeaveResource> resolve(NameIdentifier name) {
            final String weaveFilePath = NameIdentifierHelper.toWeaveFilePath(name, "/");
            return resolvePath(weaveFilePath);
        }

        @Override
        public Option<WeaveResource> resolvePath(String path) {
            String weaveFilePath = path.startsWith("/") ? path.substring(1) : path;
            File resource = new File(this.sourceFolder, weaveFilePath);
            // A missing file or a read failure both give an empty result; the stream is closed in
            // every case and close failures are ignored.
            if (resource.exists()) {
                FileInputStream input = null;
                try {
                    input = new FileInputStream(resource);
                    String content = IOUtils.toString(input, StandardCharsets.UTF_8);
                    return Option.apply(WeaveResourceFactory.fromContent(resource.toURI().toURL().toExternalForm(), content));
                } catch (IOException e) {
                    return Option.empty();
                } finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        //do nothing
                    }
                }

            }
            return Option.empty();
        }

        @Override
        public Seq<WeaveResource> resolveAll(NameIdentifier name) {
            // The folder holds at most one file per path, so this returns zero or one resource.
            return this.resolve(name).toList();
        }
    }

}
