package com.raltetec.example.scf;

import com.raltetec.scf.exception.SCFException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Usage: ScfExample provider | consumer [name]. The provider process serves HelloService from
 * scf-provider.xml and publishes it to the registry; the consumer process wires scf-consumer.xml's
 * consumer to the providers the registry gives it, and prints what the call returns.
 */
public class ScfExample {

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "provider".equals(args[0])) {
            JBossHost.start("scf-provider.xml");
            System.out.println("Provider started; stop it with Ctrl-C.");
            Thread.currentThread().join();
        }
        ClassPathXmlApplicationContext context = JBossHost.start("scf-consumer.xml");
        HelloService hello = context.getBean("helloService", HelloService.class);
        String name = args.length > 1 ? args[1] : "world";
        // the registry pushes the provider list shortly after the subscription
        for (int attempt = 1;; attempt++) {
            try {
                System.out.println("sayHello(\"" + name + "\") returned: " + hello.sayHello(name));
                break;
            } catch (SCFException e) {
                if (attempt == 10) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        System.exit(0);
    }
}
