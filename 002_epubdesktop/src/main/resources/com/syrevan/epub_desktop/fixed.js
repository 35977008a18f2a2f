// FixedControl's page script: written under issue 5
