/*
 * Declares the alert-rule operations that SCFWarnRules implements, plus two enums that choose a
 * rule's statistic and threshold direction. Every add method takes the same eight String
 * arguments, and the implementation parses them into numbers, so numeric values travel as text.
 */
package com.raltetec.scf.warn;

/**
 * SCF服务报警规则的管理接口。
 */
public interface SCFWarnRulesMBean {
    /**
     * 统计感兴趣的数据类型
     */
    enum CalcDataType{
        COUNT,        //计数
        AVERAGE      //平均值
    }
    
    /**
     * 报警判断数据是大于还是小于阈值
     */
    enum WarnConditionType{
        MORETHEN,//大于阈值
        LESSTHEN,//小于阈值
    }
    /**
     * warnMobiles and warnWWIds may be null or empty to skip that kind of notification.
     */
    void addMoreThenCountTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds);
    
    void addLessThenCountTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds);
    
    void addMoreThenAverageTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds);
    
    void addLessThenAverageTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds);

    void addMoreThenAverageResponseTimeValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds);
    
    /**
     * Disables, rather than removes, the rules StatLog returns for the service when no method is
     * named.
     */
    void disableServiceWarnRules(String appName,String serviceName);

    void disableServiceMethodWarnRules(String appName,String serviceName,String methodName);
}
