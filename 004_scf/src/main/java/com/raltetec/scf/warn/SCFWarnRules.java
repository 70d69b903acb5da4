/*
 * Turns management calls into statistics alert rules registered with StatLog. Each public add
 * method fixes whether the rule averages or counts and whether it fires above or below a
 * threshold, then passes its string arguments to addRule. addRule parses them, builds the rule,
 * attaches SMS and WangWang notifiers and registers it under a value index: 0 for the count and
 * average rules, 1 for average response time. The disable methods fetch rules under both indexes
 * and disable each one.
 */
package com.raltetec.scf.warn;

import com.raltetec.common.statistics.rule.AverageRule;
import com.raltetec.common.statistics.rule.CountRule;
import com.raltetec.common.statistics.rule.PassiveStatRule;
import com.raltetec.common.statistics.rule.RuleAction;
import com.raltetec.common.statistics.rule.RuleCondition;
import com.raltetec.common.statistics.rule.RuleConditionAbove;
import com.raltetec.common.statistics.rule.RuleConditionBelow;
import com.raltetec.common.statistics.rule.RuleKeys;
import com.raltetec.common.statistics.rule.alert.RuleAlert;
import com.raltetec.common.statistics.rule.alert.SmsNotifier;
import com.raltetec.common.statistics.rule.alert.WangWangNotifier;
import com.raltetec.statistics.StatLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SCFWarnRules implements SCFWarnRulesMBean {
    @Override
    public void addLessThenAverageTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds) {
       
        this.addRule(appName, serviceName, methodName, getDataTime, CalcDataType.AVERAGE, WarnConditionType.LESSTHEN, warnValue, warnTimes, warnMobiles, warnWWIds,0);
    }

    @Override
    public void addLessThenCountTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds) {
        this.addRule(appName, serviceName, methodName, getDataTime, CalcDataType.COUNT, WarnConditionType.LESSTHEN, warnValue, warnTimes, warnMobiles, warnWWIds,0);
        
    }

    @Override
    public void addMoreThenAverageTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds) {
        this.addRule(appName, serviceName, methodName, getDataTime, CalcDataType.AVERAGE, WarnConditionType.MORETHEN, warnValue, warnTimes, warnMobiles, warnWWIds,0);
    }

    @Override
    public void addMoreThenCountTimesValueRule(String appName,String serviceName,String methodName,String getDataTime,
            String warnValue,String warnTimes,String warnMobiles,String warnWWIds) {
        this.addRule(appName, serviceName, methodName, getDataTime, CalcDataType.COUNT, WarnConditionType.MORETHEN, warnValue, warnTimes, warnMobiles, warnWWIds,0);
    }
    
    @Override
    public void addMoreThenAverageResponseTimeValueRule(String appName, String serviceName,
            String methodName, String getDataTime, String warnValue,
            String warnTimes, String warnMobiles, String warnWWIds) {
        // The only caller that passes index 1, which the disable methods treat as response time.
        this.addRule(appName, serviceName, methodName, getDataTime, CalcDataType.AVERAGE, WarnConditionType.MORETHEN, warnValue, warnTimes, warnMobiles, warnWWIds,1);
    }

    @Override
    public void disableServiceMethodWarnRules(String appName, String serviceName,String methodName) {
      //count
      List<PassiveStatRule> rules = StatLog.getRules(appName, serviceName, methodName,0);
      for(PassiveStatRule rule:rules){
          rule.disable();
      }
      //response time
      rules = StatLog.getRules(appName, serviceName, methodName,1);
      for(PassiveStatRule rule:rules){
          rule.disable();
      }
    }

    @Override
    public void disableServiceWarnRules(String appName, String serviceName) {
      //count
        List<PassiveStatRule> rules = StatLog.getRules(appName, serviceName,0);
        for(PassiveStatRule rule:rules){
            rule.disable();
        }
        //response time
        rules = StatLog.getRules(appName, serviceName,1);
        for(PassiveStatRule rule:rules){
            rule.disable();
        }
    }
    
    /**
     * All numeric arguments arrive as strings. warnValue goes through Long.valueOf, and
     * getDataTime and warnTimes through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException before anything is registered.
     */
    private void addRule(String appName, String serviceName, String methodName,String getDataTime,
            CalcDataType calcDataType, WarnConditionType warnConditionType, String warnValue,
            String warnTimes,String warnMobiles,String warnWWIds,int valueIndex){
        RuleCondition condition = null;
        RuleKeys keys = new RuleKeys(appName, serviceName, methodName);
        PassiveStatRule rule = null;
        if(warnConditionType == WarnConditionType.MORETHEN){
            condition = new RuleConditionAbove(Long.valueOf(warnValue));
        }else{
            condition = new RuleConditionBelow(Long.valueOf(warnValue));
        }
        if(calcDataType == CalcDataType.AVERAGE){
            // getDataTime is the window length in seconds; e.g. getDataTime "60" and warnValue
            // "500" on a MORETHEN AVERAGE call give a 60-second AverageRule with an above-500
            // condition.
            rule = new AverageRule(keys, condition,Integer.parseInt(getDataTime),TimeUnit.SECONDS);
        }else{
            rule = new CountRule(keys, condition,Integer.parseInt(getDataTime),TimeUnit.SECONDS);
        }
        rule.setOccurFreq(Integer.parseInt(warnTimes));
        // Notifiers are optional: a null or empty mobile list or WangWang id list adds no action,
        // and with both empty the rule is registered without any alert.
        if(warnMobiles != null && !"".equals(warnMobiles)){
            RuleAction action = new RuleAlert(new SmsNotifier(warnMobiles));
            rule.addAction(action);
        }
        if(warnWWIds != null && !"".equals(warnWWIds)){
            RuleAction action = new RuleAlert(new WangWangNotifier(warnWWIds));
            rule.addAction(action);
        }
        // Registration is the last step, so a rule reaches StatLog only after its condition,
        // frequency and actions are all set.
        StatLog.addRule(keys, valueIndex, rule);
    }
}
