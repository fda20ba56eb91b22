package com.talvero;

import com.talvero.common.support.license.LicenseService;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Base of the job tests: the program's own start class and context, on the test database and Redis,
 * behind the licence check, whose bean this test context supplies.
 */
@SpringBootTest(classes = TalveroApplication.class)
@ContextConfiguration(initializers = TestDatabase.class)
public abstract class IntegrationTest {

    @MockitoBean
    protected LicenseService licenseService;
}
