package com.pb.spectrum.platform.server.common.security;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Writes one audit record per call of an {@code @Audit} method: module, event, object type and id
 * (SpEL over the method parameters when they start with '#'), user and outcome. A call that ends
 * in an exception is recorded at ERROR level when exceptionConvertsToError is set; the exception is
 * rethrown.
 */
@Aspect
public class AuditAspect {

    private static final Log log = LogFactory.getLog(AuditAspect.class);

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private static final ParameterNameDiscoverer PARAMETER_NAMES = new DefaultParameterNameDiscoverer();

    private static final Map<String, Expression> EXPRESSIONS = new ConcurrentHashMap<>();

    private static final AuditLogger auditLogger = new LogAuditLogger();

    @Around("execution(@com.pb.spectrum.api.audit.log.Audit * *(..))")
    public Object audit(ProceedingJoinPoint jp) throws Throwable {
        MethodSignature signature = (MethodSignature) jp.getSignature();
        Method method = signature.getMethod();
        Audit audit = method.getAnnotation(Audit.class);
        StandardEvaluationContext context = new StandardEvaluationContext();
        String[] names = signature.getParameterNames();
        if (names == null) {
            names = PARAMETER_NAMES.getParameterNames(method);
        }
        Object[] args = jp.getArgs();
        if (names != null) {
            for (int i = 0; i < names.length && i < args.length; i++) {
                context.setVariable(names[i], args[i]);
            }
        }
        String objectType = evaluate(audit.objectType(), context);
        String objectId = evaluate(audit.objectId(), context);
        String user = SecurityHelper.getLoggedInUsername();
        Object result;
        try {
            result = jp.proceed();
        } catch (Throwable t) {
            AuditLogger.Level level = audit.exceptionConvertsToError() ? AuditLogger.Level.ERROR : audit.level();
            auditLogger.log(level, audit.module(), audit.event(), objectType, objectId, audit.tags(), user, "Failure: " + t);
            throw t;
        }
        auditLogger.log(audit.level(), audit.module(), audit.event(), objectType, objectId, audit.tags(), user, "Success");
        return result;
    }

    /**
     * @return the value of the expression when the text starts with '#', the text otherwise; the
     *         text too when the expression cannot be evaluated
     */
    private static String evaluate(String text, StandardEvaluationContext context) {
        if (!text.startsWith("#")) {
            return text;
        }
        try {
            Expression expression = EXPRESSIONS.computeIfAbsent(text, PARSER::parseExpression);
            return String.valueOf(expression.getValue(context));
        } catch (RuntimeException e) {
            log.warn("Cannot evaluate audit expression " + text + ": " + e);
            return text;
        }
    }
}
